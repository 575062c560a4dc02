/*
 * Parses one page of earlier messages for a conversation from an untyped map, passing each message
 * entry to AgentChatMessage.fromMap.
 */
package com.norrovel.android.protocol

data class AgentChatEarlierPage(
    val requestId: String,
    val conversationId: String,
    val generation: Int,
    val messages: List<AgentChatMessage>,
    val cursor: Long?,
    val atHead: Boolean,
    val error: String?
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): AgentChatEarlierPage? {
            val requestId = map["requestId"] as? String ?: return null
            val conversationId = map["conversationId"] as? String ?: return null
            // Unlike AgentChatDelivery, a missing or non-numeric generation rejects the whole page
            // instead of defaulting to 0.
            val generation = (map["generation"] as? Number)?.toInt() ?: return null
            // cursor stays null when absent, and atHead is true only for a Boolean true.
            return AgentChatEarlierPage(
                requestId = requestId,
                conversationId = conversationId,
                generation = generation,
                messages = (map["messages"] as? List<*>).orEmpty().mapNotNull { item ->
                    @Suppress("UNCHECKED_CAST")
                    val entry = item as? Map<String, Any?>
                    // Non-map items and entries for which fromMap returns null are dropped. For
                    // example, one non-map item plus two accepted entries yields two messages, and
                    // a missing list yields none.
                    entry?.let { AgentChatMessage.fromMap(it) }
                },
                cursor = (map["cursor"] as? Number)?.toLong(),
                atHead = map["atHead"] == true,
                error = map["error"] as? String
            )
        }
    }
}
