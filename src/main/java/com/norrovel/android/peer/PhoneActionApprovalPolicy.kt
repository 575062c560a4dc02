/*
 * Approval policies for phone actions, each with the string used on the wire.
 */
package com.norrovel.android.peer

enum class PhoneActionApprovalPolicy(val wireName: String) {
    ALWAYS("always"),
    ONCE_PER_CONVERSATION("conversation"),
    ALLOW("allow"),
    DENY("deny");

    companion object {
        /**
         * Null or unmatched strings fall back to ALWAYS, so approval is still required.
         */
        fun fromWire(value: String?): PhoneActionApprovalPolicy = values().firstOrNull { it.wireName == value } ?: ALWAYS
    }
}
