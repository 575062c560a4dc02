/*
 * Vector helpers for voice embeddings: vectors are scaled to unit length, averaged into a profile
 * and compared by cosine similarity.
 */
package com.norrovel.android.brain

import kotlin.math.sqrt

object VoiceEmbedding {
    fun normalize(values: FloatArray): FloatArray {
        val magnitude = sqrt(values.sumOf { value -> (value * value).toDouble() }).toFloat()
        // Near-zero vectors return all zeros instead of dividing by a tiny magnitude.
        if (magnitude <= 1e-8f) return FloatArray(values.size)
        return FloatArray(values.size) { index -> values[index] / magnitude }
    }

    fun average(samples: List<FloatArray>): FloatArray {
        require(samples.isNotEmpty())
        val size = samples.first().size
        require(size > 0 && samples.all { it.size == size })
        val mean = FloatArray(size)
        // Samples are normalized before summing, so no single vector's length dominates; [3,4]
        // contributes [0.6,0.8].
        samples.forEach { sample ->
            normalize(sample).forEachIndexed { index, value -> mean[index] += value }
        }
        return normalize(mean)
    }

    fun similarity(profile: FloatArray, candidate: FloatArray): Float {
        // -1 signals empty or mismatched input and equals the lowest possible cosine score.
        if (profile.isEmpty() || profile.size != candidate.size) return -1f
        val normalizedProfile = normalize(profile)
        val normalizedCandidate = normalize(candidate)
        return normalizedProfile.indices.sumOf { index ->
            (normalizedProfile[index] * normalizedCandidate[index]).toDouble()
        }.toFloat()
    }
}
