/*
 * Parses an untyped map into a validated route-decision record, returning null when any required
 * field is missing or outside its allowed set. Optional fields are read afterwards and left null
 * when absent or invalid, so they never reject the record.
 */
package com.norrovel.android.protocol

data class BrainRouteDecisionInfo(
    val id: String,
    val requestId: String,
    val action: String,
    val outcome: String,
    val createdAt: Long,
    val targetAgentId: String? = null,
    val targetSessionId: String? = null,
    val reason: String? = null,
    val confidence: Double? = null,
) {
    companion object {
        private val actions = setOf("answer", "continue_agent", "dispatch_agent")
        private val outcomes = setOf("accepted", "rejected")
        fun fromMap(map: Map<String, Any?>): BrainRouteDecisionInfo? {
            val id = map.boundedString("id", 128) ?: return null
            val requestId = map.boundedString("requestId", 128) ?: return null
            // The action must match one of the three entries in actions; "dispatch_agent" passes,
            // while "Dispatch_Agent" returns null because the check is case-sensitive.
            val action = map.boundedString("action", 32)?.takeIf { it in actions } ?: return null
            val outcome = map.boundedString("outcome", 16)?.takeIf { it in outcomes } ?: return null
            val createdAt = (map["createdAt"] as? Number)?.toLong()?.takeIf { it >= 0L } ?: return null
            return BrainRouteDecisionInfo(
                id = id,
                requestId = requestId,
                action = action,
                outcome = outcome,
                createdAt = createdAt,
                targetAgentId = map.boundedString("targetAgentId", 128),
                targetSessionId = map.boundedString("targetSessionId", 256),
                reason = map.boundedString("reason", 500),
                confidence = (map["confidence"] as? Number)?.toDouble()?.takeIf { it in 0.0..1.0 },
            )
        }
    }
}
