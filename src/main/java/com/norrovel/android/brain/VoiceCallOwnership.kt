/*
 * Holds at most one call owner, compared by reference identity; shared is the process-wide
 * instance.
 */
package com.norrovel.android.brain

internal class VoiceCallOwnership {
    private data class Owner(val token: Any, val stop: (String) -> Unit)

    private var owner: Owner? = null

    fun acquire(token: Any, stop: (String) -> Unit) {
        if (owner?.token === token) return
        // A different token evicts the current owner, whose stop callback receives "replaced"
        // before being overwritten.
        owner?.stop?.invoke("replaced")
        owner = Owner(token, stop)
    }

    fun release(token: Any): Boolean {
        if (owner?.token !== token) return false
        owner = null
        return true
    }

    fun owns(token: Any): Boolean = owner?.token === token

    fun stopActive(reason: String) {
        owner?.stop?.invoke(reason)
    }

    companion object {
        val shared = VoiceCallOwnership()
    }
}
