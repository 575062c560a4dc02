/*
 * Turns a stream of per-frame voice probabilities into an open or closed gate decision with
 * hysteresis. Each observe call averages the clamped value over the last three frames and updates
 * an adaptive noise floor, but only while the gate is closed. It then derives open and close
 * thresholds from that floor and the sensitivity parameters, and switches state only after enough
 * consecutive frames cross them. All counters and windows live in the instance and change on every
 * call, so one instance should be fed the frames of one stream in order.
 */
package com.norrovel.android.brain

import kotlin.math.ceil
import kotlin.math.max

internal class VoiceNoiseGate(private val sensitivity: VoiceNoiseSensitivity) {
    private val parameters = Parameters.forSensitivity(sensitivity)
    private val probabilityWindow = FloatArray(MOVING_AVERAGE_FRAMES)
    private val floorWindow = FloatArray(NOISE_FLOOR_FRAMES)
    private var probabilityCount = 0
    private var floorIndex = 0
    private var floorCount = 0
    private var noiseFloor = INITIAL_NOISE_FLOOR
    private var active = false
    private var onsetFrames = 0
    private var silenceFrames = 0

    fun observe(rawProbability: Float): VoiceNoiseGateDecision {
        // Out-of-range inputs are clamped so one bad value cannot push the average or the floor
        // outside 0..1.
        val probability = rawProbability.coerceIn(0f, 1f)
        probabilityWindow[probabilityCount % probabilityWindow.size] = probability
        probabilityCount += 1
        // Until three frames have arrived, only the filled slots are averaged. For example, after
        // frames 0.2 and 0.4 the result is 0.3, not pulled down by the empty zero slot.
        val smoothed = probabilityWindow
            .take(minOf(probabilityCount, probabilityWindow.size))
            .average()
            .toFloat()
        // The floor learns only while the gate is closed, so speech does not raise it.
        if (!active) updateNoiseFloor(smoothed)

        // For example, BALANCED with a floor of 0.06 gives 0.06*2.8=0.168, clamped up to 0.28. The
        // close threshold is then max(0.10, 0.28*0.62=0.1736), which is 0.1736.
        val openThreshold = (noiseFloor * parameters.noiseRatio).coerceIn(
            parameters.minimumOpenThreshold,
            parameters.maximumOpenThreshold,
        )
        val closeThreshold = max(MINIMUM_CLOSE_THRESHOLD, openThreshold * CLOSE_THRESHOLD_RATIO)
        var opened = false
        var closed = false

        if (!active) {
            // Opening needs at least 12 stored floor samples and an unbroken run of frames at or
            // above the open threshold. Any frame below the threshold resets the run.
            onsetFrames = if (floorCount >= WARMUP_FRAMES && smoothed >= openThreshold) onsetFrames + 1 else 0
            if (onsetFrames >= parameters.onsetFrames) {
                active = true
                opened = true
                onsetFrames = 0
                silenceFrames = 0
            }
        } else {
            // Any frame at or above the close threshold resets the silence count, so a short dip
            // does not close the gate.
            silenceFrames = if (smoothed < closeThreshold) silenceFrames + 1 else 0
            if (silenceFrames >= parameters.hangoverFrames) {
                active = false
                closed = true
                silenceFrames = 0
                onsetFrames = 0
            }
        }

        // opened and closed are true only on the single frame where the state changes.
        return VoiceNoiseGateDecision(
            audible = active,
            opened = opened,
            closed = closed,
            probability = smoothed,
            openThreshold = openThreshold,
            closeThreshold = closeThreshold,
            noiseFloor = noiseFloor,
        )
    }

    // Follows a low percentile of recent probabilities; rises faster than it falls.
    private fun updateNoiseFloor(probability: Float) {
        // The floor buffer is a 64-slot ring; floorCount stops at 64 once every slot holds a
        // value.
        floorWindow[floorIndex] = probability
        floorIndex = (floorIndex + 1) % floorWindow.size
        floorCount = minOf(floorCount + 1, floorWindow.size)
        val ordered = floorWindow.take(floorCount).sorted()
        // With a full window the index is ceil(64*0.2)-1=12, the 13th lowest value. With 3 samples
        // it is ceil(0.6)-1=0, the lowest.
        val percentile = ordered[(ceil(ordered.size * NOISE_FLOOR_PERCENTILE).toInt() - 1)
            .coerceIn(0, ordered.lastIndex)]
        // For example, a floor of 0.06 and a percentile of 0.16 use the rise alpha 0.2:
        // 0.06*0.8+0.16*0.2=0.08.
        val alpha = if (percentile > noiseFloor) FLOOR_RISE_ALPHA else FLOOR_FALL_ALPHA
        noiseFloor = (noiseFloor * (1f - alpha) + percentile * alpha)
            .coerceIn(MINIMUM_NOISE_FLOOR, MAXIMUM_NOISE_FLOOR)
    }

    /**
     * Higher sensitivity lowers the ratio and the threshold bounds and needs fewer onset and
     * hangover frames, all counted in observe calls.
     */
    private data class Parameters(
        val noiseRatio: Float,
        val minimumOpenThreshold: Float,
        val maximumOpenThreshold: Float,
        val onsetFrames: Int,
        val hangoverFrames: Int,
    ) {
        companion object {
            fun forSensitivity(sensitivity: VoiceNoiseSensitivity): Parameters = when (sensitivity) {
                VoiceNoiseSensitivity.CONSERVATIVE -> Parameters(
                    noiseRatio = 3.4f,
                    minimumOpenThreshold = 0.36f,
                    maximumOpenThreshold = 0.82f,
                    onsetFrames = 8,
                    hangoverFrames = 18,
                )

                VoiceNoiseSensitivity.BALANCED -> Parameters(
                    noiseRatio = 2.8f,
                    minimumOpenThreshold = 0.28f,
                    maximumOpenThreshold = 0.78f,
                    onsetFrames = 6,
                    hangoverFrames = 15,
                )

                VoiceNoiseSensitivity.SENSITIVE -> Parameters(
                    noiseRatio = 2.2f,
                    minimumOpenThreshold = 0.20f,
                    maximumOpenThreshold = 0.72f,
                    onsetFrames = 4,
                    hangoverFrames = 12,
                )
            }
        }
    }

    companion object {
        private const val MOVING_AVERAGE_FRAMES = 3
        private const val WARMUP_FRAMES = 12
        private const val NOISE_FLOOR_FRAMES = 64
        private const val NOISE_FLOOR_PERCENTILE = 0.20f
        private const val INITIAL_NOISE_FLOOR = 0.06f
        private const val MINIMUM_NOISE_FLOOR = 0.01f
        private const val MAXIMUM_NOISE_FLOOR = 0.50f
        private const val FLOOR_RISE_ALPHA = 0.20f
        private const val FLOOR_FALL_ALPHA = 0.05f
        private const val CLOSE_THRESHOLD_RATIO = 0.62f
        private const val MINIMUM_CLOSE_THRESHOLD = 0.10f
    }
}
