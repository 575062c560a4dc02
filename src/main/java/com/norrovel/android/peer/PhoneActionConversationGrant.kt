/*
 * An approval given for one action in one conversation, identified by a nonce.
 */
package com.norrovel.android.peer

data class PhoneActionConversationGrant(
    val conversationId: String,
    val action: String,
    val nonce: String,
    val issuedAt: Long
)
