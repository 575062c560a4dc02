/*
 * Accumulates voice probabilities frame by frame into the six-feature vector ControlModel scores.
 * Each snapshot covers the frames since the last snapshot or reset, then clears the state.
 */
package com.norrovel.android.brain.personalization

class ControlObservation {
    private var sum = 0.0
    private var count = 0
    private var voicedMs = 0L
    private var lastVoiceAt = 0L

    @Synchronized fun frame(probability: Float, now: Long) {
        if (!probability.isFinite()) return
        sum += probability.coerceIn(0f, 1f); count += 1
        // Each voiced frame adds 32 ms, so about 5 s of voice saturates the second feature.
        if (probability >= 0.5f) { voicedMs += 32; lastVoiceAt = now }
    }
    @Synchronized fun snapshot(now: Long, playback: Boolean, recent: Boolean, wake: Boolean): List<Double>? {
        if (count == 0) return null
        // With no voiced frame, lastVoiceAt stays 0, so the third feature is typically 1.0.
        val out = listOf(sum / count, (voicedMs / 5000.0).coerceIn(0.0, 1.0), ((now - lastVoiceAt) / 5000.0).coerceIn(0.0, 1.0),
            if (playback) 1.0 else 0.0, if (recent) 1.0 else 0.0, if (wake) 1.0 else 0.0)
        reset(); return out
    }
    @Synchronized fun reset() { sum = 0.0; count = 0; voicedMs = 0; lastVoiceAt = 0 }
}
