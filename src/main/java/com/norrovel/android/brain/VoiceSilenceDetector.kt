/*
 * Decides, chunk by chunk, when a recording should stop: after enough quiet follows detected
 * speech, or once a hard length cap is reached. State builds up across calls, so each new capture
 * needs a new instance.
 */
package com.norrovel.android.brain

import kotlin.math.abs

internal class VoiceSilenceDetector(
    private val sampleRate: Int = 16_000,
    private val speechThreshold: Int = 700,
    private val trailingSilenceMs: Int = 1_100,
    private val maximumMs: Int = 15_000,
) {
    var heardSpeech: Boolean = false
        private set

    private var silentSamplesAfterSpeech = 0
    private var totalSamples = 0

    fun accept(
        samples: ShortArray,
        count: Int,
    ): Boolean {
        // Empty reads leave all counters unchanged.
        if (count <= 0) return false
        totalSamples += count
        // Each chunk is judged as a whole by its mean absolute amplitude, using integer division.
        val averageAmplitude =
            (0 until count).sumOf {
                abs(samples[it].toInt()).toLong()
            }.div(count).toInt()
        // A loud chunk resets the silence count; quiet before any speech is never counted.
        if (averageAmplitude >= speechThreshold) {
            heardSpeech = true
            silentSamplesAfterSpeech = 0
        } else if (heardSpeech) {
            silentSamplesAfterSpeech += count
        }
        // With the defaults the cap is 240,000 samples and the silence limit is 17,600 samples.
        val maximumReached = totalSamples >= maximumMs * sampleRate / 1_000
        val trailingSilenceReached =
            heardSpeech &&
                silentSamplesAfterSpeech >= trailingSilenceMs * sampleRate / 1_000
        return maximumReached || trailingSilenceReached
    }
}
