package com.norrovel.android.chat

import com.norrovel.android.data.ConnectionSettings

/** Owns one active client and makes each connection generation unmistakable. */
class SessionConnectionGate<T : Any>(
    private val openClient: (ConnectionSettings) -> T,
    private val closeClient: (T) -> Unit = {},
) {
    var client: T? = null
        private set
    var settings: ConnectionSettings? = null
        private set
    var pin: SessionPin? = null
    var generation = 0
        private set

    /** Close any previous session before resolving and opening the requested host. */
    fun connect(current: ConnectionSettings?, profiles: List<ConnectionSettings>): T? {
        // Disconnecting first bumps the generation even when resolve fails, so callbacks from the
        // old client stop being accepted.
        disconnect()
        val resolved = SessionHostPin.resolve(pin, current, profiles) ?: return null
        pin = SessionHostPin.negotiated(pin, resolved)
        settings = resolved
        return openClient(resolved).also { client = it }
    }

    fun disconnect() {
        // Bumped before closing, so callbacks fired during closeClient already carry a stale
        // generation.
        generation += 1
        client?.let(closeClient)
        client = null
    }

    fun accepts(generation: Int): Boolean =
        client != null && generation == this.generation
}
