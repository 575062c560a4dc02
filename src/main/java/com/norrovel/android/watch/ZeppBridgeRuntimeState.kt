/*
 * Tracks the bound port in a volatile field, where a positive port means running and zero means
 * stopped.
 */
package com.norrovel.android.watch

internal object ZeppBridgeRuntimeState {
    @Volatile
    private var port: Int = 0

    fun boundPort(): Int = port

    fun isRunning(): Boolean = port > 0

    internal fun markRunning(value: Int) {
        port = value.coerceAtLeast(0)
    }

    internal fun markStopped() {
        port = 0
    }
}
