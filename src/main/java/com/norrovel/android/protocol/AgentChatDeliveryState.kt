/*
 * Maps chat delivery states to and from their wire strings.
 */
package com.norrovel.android.protocol

enum class AgentChatDeliveryState(val wireName: String) {
    ACCEPTED("accepted"),
    DELIVERED("delivered"),
    OBSERVED("observed"),
    UNCERTAIN("uncertain"),
    FAILED("failed");

    /**
     * Only FAILED allows a resend; UNCERTAIN does not.
     */
    val mayResend: Boolean
        get() = this == FAILED

    companion object {
        /**
         * A null or unrecognised string falls back to ACCEPTED instead of failing.
         */
        fun fromWire(value: String?): AgentChatDeliveryState =
            entries.firstOrNull { it.wireName == value } ?: ACCEPTED
    }
}
