package com.norrovel.android.brain

/**
 * Holds a request to start a global call (from the launcher shortcut or an internal extra) until
 * the screen is started and can act on it.
 */
class GlobalCallLaunchGate {
    private var requested = false

    fun request() {
        requested = true
    }

    /**
     * True once per request, when the screen is started and no call is running. A request that
     * finds a call already running is used up by it. While the screen is not started the request
     * is kept.
     */
    fun consumeIfReady(started: Boolean, callActive: Boolean): Boolean {
        if (!requested || !started) return false
        requested = false
        return !callActive
    }
}
