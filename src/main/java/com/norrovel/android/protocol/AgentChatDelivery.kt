/*
 * Builds the delivery record for one chat request from an untyped map, returning null unless both
 * requestId and conversationId are strings; all other fields default.
 */
package com.norrovel.android.protocol

data class AgentChatDelivery(
    val requestId: String,
    val conversationId: String,
    val generation: Int,
    val state: AgentChatDeliveryState,
    val at: Long,
    val messageId: String? = null,
    val error: String? = null
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): AgentChatDelivery? {
            val requestId = map["requestId"] as? String ?: return null
            val conversationId = map["conversationId"] as? String ?: return null
            // Casting to Number accepts any numeric type, so 3.0 gives generation 3. A missing
            // generation or at becomes 0, and an unknown state becomes ACCEPTED.
            return AgentChatDelivery(
                requestId = requestId,
                conversationId = conversationId,
                generation = (map["generation"] as? Number)?.toInt() ?: 0,
                state = AgentChatDeliveryState.fromWire(map["state"] as? String),
                at = (map["at"] as? Number)?.toLong() ?: 0L,
                messageId = map["messageId"] as? String,
                error = map["error"] as? String
            )
        }
    }
}
