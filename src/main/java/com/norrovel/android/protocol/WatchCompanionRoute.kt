/*
 * Pairs a host id with a session id, checked at construction.
 */
package com.norrovel.android.protocol

data class WatchCompanionRoute(
    val hostId: String,
    val sessionId: String
) {
    init {
        // require throws IllegalArgumentException when either length limit is exceeded.
        require(hostId.length <= 256 && sessionId.length <= 512)
    }
}
