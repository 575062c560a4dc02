/*
 * Builds one row per supported phone action, each with a radio group whose checked button mirrors
 * the stored policy and whose changes are written straight back to the store.
 */
package com.norrovel.android.peer

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.norrovel.android.R

object PhoneActionPolicyRows {
    /**
     * This mapping and policyForButton must stay inverse. A new policy value needs a button in
     * both.
     */
    private fun buttonId(policy: PhoneActionApprovalPolicy): Int = when (policy) {
        PhoneActionApprovalPolicy.ALWAYS -> R.id.phoneActionPolicyAlways
        PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION -> R.id.phoneActionPolicyConversation
        PhoneActionApprovalPolicy.ALLOW -> R.id.phoneActionPolicyAllow
        PhoneActionApprovalPolicy.DENY -> R.id.phoneActionPolicyDeny
    }

    /**
     * Unknown ids, such as the -1 a RadioGroup reports when cleared, give null, so nothing is
     * saved.
     */
    private fun policyForButton(id: Int): PhoneActionApprovalPolicy? = when (id) {
        R.id.phoneActionPolicyAlways -> PhoneActionApprovalPolicy.ALWAYS
        R.id.phoneActionPolicyConversation -> PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION
        R.id.phoneActionPolicyAllow -> PhoneActionApprovalPolicy.ALLOW
        R.id.phoneActionPolicyDeny -> PhoneActionApprovalPolicy.DENY
        else -> null
    }

    fun render(context: Context, inflater: LayoutInflater, container: LinearLayout, store: PhoneActionPolicyStore) {
        container.removeAllViews()
        PhoneActionRequest.actions.forEach { action ->
            val row = inflater.inflate(R.layout.item_phone_action_policy, container, false)
            // Every row uses the same view ids, so restoring state from the parent would copy one
            // row's checked button into all rows. Turning this off keeps each row on its stored
            // value.
            row.isSaveFromParentEnabled = false
            row.findViewById<TextView>(R.id.phoneActionPolicyName).text = phoneActionLabel(context, action)
            val choices = row.findViewById<RadioGroup>(R.id.phoneActionPolicyChoices)
            // The check is set before the listener is attached, so showing the initial state does
            // not call setPolicy, which would also revoke grants.
            choices.check(buttonId(store.policy(action)))
            choices.setOnCheckedChangeListener { _, id ->
                policyForButton(id)?.let { store.setPolicy(action, it) }
            }
            container.addView(row)
        }
    }
}
