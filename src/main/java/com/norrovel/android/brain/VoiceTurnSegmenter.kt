/*
 * Turns a stream of per-frame speech probabilities into turn events. observe is called once per
 * frame: it counts consecutive speech frames while idle and consecutive silence frames while
 * active, then reports NONE, STARTED, ACTIVE or ENDED. reset returns it to idle.
 */
package com.norrovel.android.brain

/** Converts per-frame speech probabilities into one bounded voice turn. */
class VoiceTurnSegmenter(
    private val startProbability: Float = START_PROBABILITY,
    private val endProbability: Float = END_PROBABILITY,
    private val startFrames: Int = START_FRAMES,
    private val trailingSilenceFrames: Int = TRAILING_SILENCE_FRAMES
) {
    private var active = false
    private var consecutiveSpeechFrames = 0
    private var consecutiveSilenceFrames = 0

    fun observe(probability: Float): VoiceTurnEvent {
        if (!active) {
            consecutiveSpeechFrames = if (probability >= startProbability) {
                consecutiveSpeechFrames + 1
            } else {
                0
            }
            // With the defaults, three frames at or above 0.50 in a row start a turn, and any
            // lower frame restarts the count.
            if (consecutiveSpeechFrames < startFrames) return VoiceTurnEvent.NONE
            active = true
            consecutiveSpeechFrames = 0
            consecutiveSilenceFrames = 0
            return VoiceTurnEvent.STARTED
        }

        // While active, any frame at or above 0.35 clears the silence count, so 56 frames below
        // 0.35 in a row are needed to end the turn.
        consecutiveSilenceFrames = if (probability < endProbability) {
            consecutiveSilenceFrames + 1
        } else {
            0
        }
        if (consecutiveSilenceFrames < trailingSilenceFrames) return VoiceTurnEvent.ACTIVE
        active = false
        consecutiveSpeechFrames = 0
        consecutiveSilenceFrames = 0
        return VoiceTurnEvent.ENDED
    }

    fun reset() {
        active = false
        consecutiveSpeechFrames = 0
        consecutiveSilenceFrames = 0
    }

    companion object {
        const val START_FRAMES = 3
        const val TRAILING_SILENCE_FRAMES = 56
        const val START_PROBABILITY = 0.50f
        const val END_PROBABILITY = 0.35f
    }
}
