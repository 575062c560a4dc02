/*
 * Builds a chat message from a loosely typed map. Only a missing or non-string id rejects the
 * message; every other field falls back to a default or to null.
 */
package com.norrovel.android.protocol

data class AgentChatMessage(
    val id: String,
    val role: String,
    val blocks: List<AgentChatBlock>,
    val timestamp: Long?,
    val source: String,
    val seq: Long,
    val turnId: String? = null,
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): AgentChatMessage? {
            val id = map["id"] as? String ?: return null
            // A missing blocks list gives an empty one. Entries that are not maps, and null
            // results from AgentChatBlock.fromMap, are dropped without failing the message.
            val blocks = (map["blocks"] as? List<*> ?: emptyList<Any>())
                .mapNotNull { (it as? Map<String, Any?>)?.let(AgentChatBlock::fromMap) }
            return AgentChatMessage(
                id = id,
                role = map["role"] as? String ?: "assistant",
                blocks = blocks,
                timestamp = (map["timestamp"] as? Number)?.toLong(),
                source = map["source"] as? String ?: "transcript",
                seq = (map["seq"] as? Number)?.toLong() ?: 0L,
                turnId = map["turnId"] as? String,
            )
        }
    }
}
