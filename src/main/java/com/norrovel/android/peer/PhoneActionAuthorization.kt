/*
 * Turns a policy into an authorization decision. Only ONCE_PER_CONVERSATION looks at the optional
 * earlier grant; the other policies map straight to a fixed outcome.
 */
package com.norrovel.android.peer

object PhoneActionAuthorization {
    fun decide(
        policy: PhoneActionApprovalPolicy,
        conversationId: String,
        action: String,
        grant: PhoneActionConversationGrant?
    ): PhoneActionAuthorizationDecision = when (policy) {
        PhoneActionApprovalPolicy.ALLOW -> PhoneActionAuthorizationDecision.ALLOW
        PhoneActionApprovalPolicy.DENY -> PhoneActionAuthorizationDecision.DENY
        PhoneActionApprovalPolicy.ALWAYS -> PhoneActionAuthorizationDecision.REQUIRE_APPROVAL
        PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION -> {
            // The grant is reused only if its conversation and action match the request and its
            // nonce is non-blank. For example, a grant from another conversation yields
            // REQUIRE_APPROVAL.
            val reusable = grant != null &&
                grant.conversationId == conversationId &&
                grant.action == action &&
                grant.nonce.isNotBlank()
            if (reusable) PhoneActionAuthorizationDecision.ALLOW else PhoneActionAuthorizationDecision.REQUIRE_APPROVAL
        }
    }
}
