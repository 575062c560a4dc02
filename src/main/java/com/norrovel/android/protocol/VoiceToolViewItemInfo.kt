/*
 * Parses one result row, requiring id and title and setting each optional field to null when it
 * fails its check.
 */
package com.norrovel.android.protocol

data class VoiceToolViewItemInfo(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val detail: String? = null,
    val status: String? = null,
    val timestamp: Long? = null,
    val sessionId: String? = null,
    val source: String? = null,
) {
    /**
     * A null or blank sessionId makes the item not openable.
     */
    val isOpenable: Boolean get() = !sessionId.isNullOrBlank()

    companion object {
        fun fromMap(map: Map<String, Any?>): VoiceToolViewItemInfo? {
            val id = map.boundedString("id", 128) ?: return null
            val title = map.boundedString("title", 160) ?: return null
            // Any source other than exactly "pty" or "herdr" becomes null rather than rejecting
            // the item.
            val source = map.boundedString("source", 16)?.takeIf { it == "pty" || it == "herdr" }
            return VoiceToolViewItemInfo(
                id = id,
                title = title,
                subtitle = map.boundedString("subtitle", 256),
                detail = map.boundedString("detail", 600),
                status = map.boundedString("status", 64),
                timestamp = (map["timestamp"] as? Number)?.toLong()?.takeIf { it >= 0L },
                sessionId = map.boundedString("sessionId", 128),
                source = source,
            )
        }
    }
}
