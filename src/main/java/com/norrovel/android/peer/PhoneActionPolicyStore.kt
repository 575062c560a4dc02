/*
 * Persists per-action approval policies and per-conversation grants in one shared preferences
 * file, told apart by the policy: and grant: key prefixes. The decision method passes the current
 * policy, plus any unexpired grant for the request's conversation and action, to
 * PhoneActionAuthorization. grantConversation records a new grant only under the
 * once-per-conversation policy, and changing a policy drops that action's grants. Grants older
 * than seven days are ignored on read and pruned whenever a new one is written.
 */
package com.norrovel.android.peer

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class PhoneActionPolicyStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(STORE, Context.MODE_PRIVATE)

    fun policy(action: String): PhoneActionApprovalPolicy {
        val stored = preferences.getString(policyKey(action), null)
        // Actions with no saved value fall back to defaultPolicy, so an empty store yields the
        // built-in defaults.
        return if (stored == null) defaultPolicy(action)
        else PhoneActionApprovalPolicy.fromWire(stored)
    }

    @Synchronized
    fun setPolicy(action: String, policy: PhoneActionApprovalPolicy) {
        require(action in PhoneActionRequest.actions) { "unsupported phone action" }
        preferences.edit().putString(policyKey(action), policy.wireName).apply()
        // Grants given under the previous policy are removed, so the new choice applies at once.
        revokeGrants(action)
    }

    fun decision(request: PhoneActionRequest): PhoneActionAuthorizationDecision =
        PhoneActionAuthorization.decide(
            policy = policy(request.action),
            conversationId = request.conversationId,
            action = request.action,
            grant = grant(request.conversationId, request.action),
        )

    @Synchronized
    fun grantConversation(request: PhoneActionRequest): PhoneActionConversationGrant {
        // Throws IllegalArgumentException unless the action's current policy is
        // ONCE_PER_CONVERSATION.
        require(policy(request.action) == PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION)
        val grant = PhoneActionConversationGrant(
            conversationId = request.conversationId,
            action = request.action,
            nonce = UUID.randomUUID().toString(),
            issuedAt = System.currentTimeMillis(),
        )
        preferences.edit()
            .putString(grantKey(request.conversationId, request.action), JSONObject().apply {
                put("conversationId", grant.conversationId)
                put("action", grant.action)
                put("nonce", grant.nonce)
                put("issuedAt", grant.issuedAt)
            }.toString())
            .apply()
        pruneGrants()
        return grant
    }

    @Synchronized
    fun revokeGrants(action: String? = null) {
        val edit = preferences.edit()
        preferences.all.keys
            .filter { it.startsWith(GRANT_PREFIX) && (action == null || it.endsWith(":$action")) }
            .forEach(edit::remove)
        edit.apply()
    }

    private fun grant(conversationId: String, action: String): PhoneActionConversationGrant? {
        val encoded = preferences.getString(grantKey(conversationId, action), null) ?: return null
        val grant = runCatching {
            with(JSONObject(encoded)) {
                PhoneActionConversationGrant(
                    conversationId = getString("conversationId"),
                    action = getString("action"),
                    nonce = getString("nonce"),
                    issuedAt = getLong("issuedAt"),
                )
            }
        }.getOrNull()
        // Unparsable grants and those older than GRANT_RETENTION_MS read as null. For example, a
        // grant issued eight days ago is 691200000 ms old, which is above 604800000, so it is
        // ignored.
        return grant?.takeIf { System.currentTimeMillis() - it.issuedAt <= GRANT_RETENTION_MS }
    }

    private fun pruneGrants() {
        val cutoff = System.currentTimeMillis() - GRANT_RETENTION_MS
        val edit = preferences.edit()
        preferences.all.filterKeys { it.startsWith(GRANT_PREFIX) }.forEach { (key, value) ->
            val issuedAt = runCatching { JSONObject(value as String).getLong("issuedAt") }.getOrDefault(0L)
            if (issuedAt < cutoff) edit.remove(key)
        }
        edit.apply()
    }

    private fun policyKey(action: String) = POLICY_PREFIX + action
    private fun grantKey(conversationId: String, action: String) =
        GRANT_PREFIX + conversationId + ":" + action

    companion object {
        const val STORE = "phone_action_policies"
        const val POLICY_PREFIX = "policy:"
        const val GRANT_PREFIX = "grant:"
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
         */
        const val GRANT_RETENTION_MS = 7L * 24 * 60 * 60 * 1000
        /**
         * Speaker setting and photo count default to ALLOW. Every other action, including unknown
         * ones, defaults to ALWAYS.
         */
        internal fun defaultPolicy(action: String) = when (action) {
            "call.speaker.set", "photo.count" -> PhoneActionApprovalPolicy.ALLOW
            else -> PhoneActionApprovalPolicy.ALWAYS
        }
    }
}
