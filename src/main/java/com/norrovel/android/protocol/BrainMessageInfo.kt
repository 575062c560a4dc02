/*
 * Turns an untyped map into a chat message. It requires id, role and text as strings and leaves
 * the remaining fields optional.
 */
package com.norrovel.android.protocol

data class BrainMessageInfo(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: Long,
    val taskId: String? = null,
    val modality: String? = null,
    val voiceStatus: String? = null,
) {
    companion object {
        fun fromMap(map: Map<String, *>): BrainMessageInfo? {
            // A missing or non-string id, role or text returns null, and no length limit is
            // applied.
            val id = map["id"] as? String ?: return null
            val role = map["role"] as? String ?: return null
            val text = map["text"] as? String ?: return null
            // createdAt defaults to 0 only when it is absent or not a number, and negative values
            // are kept.
            return BrainMessageInfo(
                id = id,
                role = role,
                text = text,
                createdAt = (map["createdAt"] as? Number)?.toLong() ?: 0L,
                taskId = map["taskId"] as? String,
                modality = map["modality"] as? String,
                voiceStatus = map["voiceStatus"] as? String,
            )
        }
    }
}
