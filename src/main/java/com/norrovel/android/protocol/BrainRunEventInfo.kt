/*
 * Parses a run-lifecycle event from an untyped map. Six required fields return null on failure,
 * while sessionId and summary are optional and never reject the event.
 */
package com.norrovel.android.protocol

data class BrainRunEventInfo(
    val eventId: String,
    val runId: String,
    val requestId: String,
    val type: String,
    val createdAt: Long,
    val agentId: String,
    val sessionId: String? = null,
    val summary: String? = null,
) {
    companion object {
        private val types = setOf("queued", "dispatched", "completed", "failed", "cancelled")
        fun fromMap(map: Map<String, Any?>): BrainRunEventInfo? {
            val eventId = map.boundedString("eventId", 160) ?: return null
            val runId = map.boundedString("runId", 128) ?: return null
            val requestId = map.boundedString("requestId", 128) ?: return null
            val type = map.boundedString("type", 32)?.takeIf { it in types } ?: return null
            // Any Number is accepted and truncated by toLong, so 12.9 becomes 12; negative values
            // such as -1 return null.
            val createdAt = (map["createdAt"] as? Number)?.toLong()?.takeIf { it >= 0L } ?: return null
            val agentId = map.boundedString("agentId", 128) ?: return null
            // The arguments are positional, so their order must match the constructor parameters.
            return BrainRunEventInfo(
                eventId,
                runId,
                requestId,
                type,
                createdAt,
                agentId,
                map.boundedString("sessionId", 256),
                map.boundedString("summary", 1000),
            )
        }
    }
}
