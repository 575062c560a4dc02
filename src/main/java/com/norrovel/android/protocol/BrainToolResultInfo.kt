/*
 * Turns an untyped map into a tool result. It builds the nested view first, then the string fields
 * and timestamp, and any failure makes the whole result null.
 */
package com.norrovel.android.protocol

data class BrainToolResultInfo(
    val id: String,
    val requestId: String,
    val callId: String,
    val toolName: String,
    val createdAt: Long,
    val view: VoiceToolViewInfo,
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any?>): BrainToolResultInfo? {
            // A view that is not a map, or that VoiceToolViewInfo rejects, returns null before any
            // string field is read.
            val view = (map["view"] as? Map<String, Any?>)
                ?.let(VoiceToolViewInfo::fromMap) ?: return null
            // createdAt accepts any Number truncated by toLong, so 1.9 becomes 1, and a negative
            // value yields null.
            return BrainToolResultInfo(
                id = map.boundedString("id", 128) ?: return null,
                requestId = map.boundedString("requestId", 128) ?: return null,
                callId = map.boundedString("callId", 128) ?: return null,
                toolName = map.boundedString("toolName", 128) ?: return null,
                createdAt = (map["createdAt"] as? Number)?.toLong()
                    ?.takeIf { it >= 0 } ?: return null,
                view = view,
            )
        }
    }
}
