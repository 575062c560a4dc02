package com.norrovel.android.chat

/** Routing context for one host: its host ID and endpoint key. */
data class SessionPin(
    val hostId: String,
    val endpointKey: String,
) {
    /**
     * Whitespace-only parts count as non-empty here.
     */
    val isEmpty: Boolean get() = hostId.isEmpty() && endpointKey.isEmpty()
}
