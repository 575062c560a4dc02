/*
 * Holds voice usage totals and builds them from a loosely typed map: responseCount and
 * estimatedCostCny are required, while the other fields fall back to zero or null.
 */
package com.norrovel.android.protocol

data class VoiceUsageInfo(
    val responseCount: Int,
    val estimatedCostCny: Double,
    val totalTokens: Long,
    val inputAudioSeconds: Double,
    val outputAudioSeconds: Double,
    val updatedAt: String? = null
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): VoiceUsageInfo? {
            // Any Number subtype is narrowed, so a Double 3.7 gives 3; a missing or non-numeric
            // required value makes the whole result null.
            val responses = (map["responseCount"] as? Number)?.toInt() ?: return null
            val costCny = (map["estimatedCostCny"] as? Number)?.toDouble() ?: return null
            return VoiceUsageInfo(
                responseCount = responses,
                estimatedCostCny = costCny,
                totalTokens = (map["totalTokens"] as? Number)?.toLong() ?: 0,
                inputAudioSeconds = (map["inputAudioSeconds"] as? Number)?.toDouble() ?: 0.0,
                outputAudioSeconds = (map["outputAudioSeconds"] as? Number)?.toDouble() ?: 0.0,
                updatedAt = map["updatedAt"] as? String
            )
        }
    }
}
