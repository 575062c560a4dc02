/*
 * Lists the link's states from disconnected through connecting and authenticating to connected,
 * plus a failure carrying a message.
 */
package com.norrovel.android.network

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data object Connecting : ConnectionState
    data object Authenticating : ConnectionState
    data object Connected : ConnectionState
    data class Failed(val message: String) : ConnectionState
}
