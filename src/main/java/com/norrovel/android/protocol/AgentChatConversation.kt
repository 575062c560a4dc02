/*
 * Builds a typed conversation record from a string-keyed map of untyped values, returning null
 * only when conversationId is missing or not a string.
 */
package com.norrovel.android.protocol

data class AgentChatConversation(
    val conversationId: String,
    val paneId: String,
    val provider: String?,
    val title: String?,
    val workspace: String?,
    val status: String,
    val chat: Boolean,
    val reason: String?
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): AgentChatConversation? {
            val conversationId = map["conversationId"] as? String ?: return null
            // The other fields never cause a failure: a missing paneId becomes empty, status
            // defaults to "unknown", and chat is true only for a Boolean true.
            return AgentChatConversation(
                conversationId = conversationId,
                paneId = map["paneId"] as? String ?: "",
                provider = map["provider"] as? String,
                title = map["title"] as? String,
                workspace = map["workspace"] as? String,
                status = map["status"] as? String ?: "unknown",
                chat = map["chat"] == true,
                reason = map["reason"] as? String
            )
        }
    }
}
