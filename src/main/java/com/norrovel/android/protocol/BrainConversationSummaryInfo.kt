/*
 * Builds a conversation summary from an untyped map. It returns null when the id or title is
 * missing and falls back to zero for numeric fields that are missing or invalid.
 */
package com.norrovel.android.protocol

data class BrainConversationSummaryInfo(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messageCount: Int,
) {
    companion object {
        fun fromMap(map: Map<String, *>): BrainConversationSummaryInfo? {
            val id = map.boundedString("id", 128) ?: return null
            val title = map.boundedString("title", 160) ?: return null
            // Timestamps and the count default to 0 when absent or not numbers, and negatives are
            // clamped, so a createdAt of -5 becomes 0.
            return BrainConversationSummaryInfo(
                id = id,
                title = title,
                createdAt = (map["createdAt"] as? Number)?.toLong()?.coerceAtLeast(0) ?: 0,
                updatedAt = (map["updatedAt"] as? Number)?.toLong()?.coerceAtLeast(0) ?: 0,
                messageCount = (map["messageCount"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0,
            )
        }
    }
}
