package com.norrovel.android.brain

import kotlin.math.roundToInt

/**
 * Regroups the denoiser's float output, which comes in arbitrary lengths, into 16-bit frames of
 * exactly [windowSamples] samples. Samples that do not fill a frame yet are held for the next
 * append.
 */
internal class StreamingDenoisedFrames(private val windowSamples: Int) {
    private val pending = ShortArray(windowSamples)
    private var pendingSize = 0

    fun append(samples: FloatArray): List<ShortArray> {
        val frames = mutableListOf<ShortArray>()
        for (sample in samples) {
            // The inverse of the / 32768f scaling on the way in, clamped to the 16-bit range.
            pending[pendingSize++] = (sample * 32768f).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
            if (pendingSize == windowSamples) {
                frames += pending.copyOf()
                pendingSize = 0
            }
        }
        return frames
    }

    /**
     * Emits the held tail as one last frame padded with silence, or nothing when no samples are
     * held.
     */
    fun finish(): List<ShortArray> {
        if (pendingSize == 0) return emptyList()
        val frame = ShortArray(windowSamples)
        pending.copyInto(frame, endIndex = pendingSize)
        pendingSize = 0
        return listOf(frame)
    }

    fun reset() {
        pendingSize = 0
    }
}
