/*
 * Chooses the action when the surface becomes ready. It replays only on the very first load if
 * already subscribed, otherwise it subscribes when connected, else it waits.
 */
package com.norrovel.android.chat

class AgentChatSurfaceGate {
    var ready = false
        private set
    private var loadedOnce = false

    fun becameReady(connected: Boolean, subscribed: Boolean): SurfaceReadyAction {
        val reloaded = loadedOnce
        ready = true
        loadedOnce = true
        return when {
            !reloaded && subscribed -> SurfaceReadyAction.REPLAY
            connected -> SurfaceReadyAction.SUBSCRIBE
            else -> SurfaceReadyAction.WAIT
        }
    }

    fun reset(): Boolean {
        val wasReady = ready
        ready = false
        return wasReady
    }
}
