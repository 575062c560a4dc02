package com.norrovel.android.brain

/**
 * Buffers speech frames into windows and lets a window through only when its
 * speaker score clears the threshold.
 */
internal class StreamingSpeakerGate(
    private val windowFrames: Int = 32,
    private val measure: (List<ShortArray>) -> Float?,
) {
    data class Result(
        val audio: List<ShortArray> = emptyList(),
        val authorized: Boolean = false,
        val rejected: Boolean = false,
        val unavailable: Boolean = false,
    )

    private val pending = mutableListOf<ShortArray>()
    private var authorized = false
    private var missingMeasurements = 0

    init {
        require(windowFrames > 0)
    }

    /**
     * Only genuine speech may extend an authorized turn. Trailing silence/noise flushes
     * the window without authorizing its successor.
     */
    fun accept(frame: ShortArray, speech: Boolean): Result {
        // Copied so the caller can reuse its frame buffer without altering buffered audio.
        if (speech) pending += frame.copyOf()
        // A non-speech frame with nothing buffered ends any authorized turn.
        if (pending.isEmpty()) {
            authorized = false
            return Result()
        }
        // Speech waits for a full window; a non-speech frame flushes a shorter one early.
        if (speech && pending.size < windowFrames) return Result()

        val window = pending.toList()
        pending.clear()
        // Non-finite scores count as missing; three misses in a row mark the gate unavailable.
        val score = measure(window)?.takeIf(Float::isFinite)
        // An already authorized turn continues at a slightly lower threshold.
        val threshold = if (authorized) 0.25f else 0.30f

        if (score == null) {
            missingMeasurements++
            authorized = false
            return Result(
                rejected = true,
                unavailable = missingMeasurements >= 3,
            )
        }
        missingMeasurements = 0
        // A score of 0.27 passes inside an authorized turn but is rejected when a turn starts.
        val passes = score >= threshold
        // A window flushed by a non-speech frame can still pass, but its successor must clear the
        // higher threshold.
        authorized = passes && speech
        return Result(
            audio = if (passes) window else emptyList(),
            authorized = passes,
            rejected = !passes,
        )
    }

    fun reset() {
        pending.clear()
        authorized = false
        missingMeasurements = 0
    }
}
