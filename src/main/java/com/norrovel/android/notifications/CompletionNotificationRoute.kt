/*
 * Names the host and session that a completion notification targets. When settings are resolved, a
 * saved profile for that host is preferred over adapting the current settings.
 */
package com.norrovel.android.notifications

import com.norrovel.android.data.ConnectionSettings

data class CompletionNotificationRoute(
    val hostId: String,
    val sessionId: String
) {
    /**
     * The NUL separator keeps host "a" with session "bc" distinct from host "ab" with session "c"
     * before hashing.
     */
    val requestCode: Int = "$hostId\u0000$sessionId".hashCode()

    fun resolve(settings: ConnectionSettings, profiles: List<ConnectionSettings>): ConnectionSettings =
        profiles.find { hostId.isNotBlank() && it.hostId == hostId } ?: applyTo(settings)

    // Switching to another host drops the credentials tied to the previous one.
    fun applyTo(settings: ConnectionSettings): ConnectionSettings =
        if (hostId.isBlank() || settings.hostId == hostId) {
            settings
        } else {
            settings.copy(hostId = hostId, secret = "", tlsFingerprint = "")
        }
}
