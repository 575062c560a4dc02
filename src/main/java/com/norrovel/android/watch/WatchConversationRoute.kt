package com.norrovel.android.watch

/** A conversation the watch asked to open on the phone. */
data class WatchConversationRoute(
    val hostId: String,
    val sessionId: String,
    val title: String,
)
