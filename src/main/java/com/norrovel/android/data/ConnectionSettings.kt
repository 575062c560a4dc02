package com.norrovel.android.data

import com.norrovel.android.protocol.HostNetworkPolicy
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

data class ConnectionSettings(
    val relayUrl: String,
    val hostId: String,
    val secret: String,
    val tlsFingerprint: String,
    val hostName: String = "",
    val connectionEnabled: Boolean = true,
    val profileAlias: String = "",
    val networkPolicy: HostNetworkPolicy = HostNetworkPolicy.SYSTEM,
) {
    /**
     * Drops separators such as colons or spaces and lowercases, so "AB:CD" becomes "abcd". Non-hex
     * letters survive for validationError to reject.
     */
    val normalizedFingerprint: String
        get() = tlsFingerprint.filter { it.isLetterOrDigit() }.lowercase()

    val profileKey: String
        get() = if (hostId.isNotBlank()) {
            "host:${hostId.trim()}"
        } else {
            // Without a host ID, the key is the pairing endpoint's key after "pair:".
            "pair:$endpointKey"
        }

    /**
     * Identifies the pairing endpoint (relay URL, secret and fingerprint) without the host ID:
     * the first 12 bytes of a SHA-256 over the pairing data, as 24 hex characters.
     */
    val endpointKey: String
        get() {
            val seed = "${relayUrl.trim()}\u0000$secret\u0000$normalizedFingerprint"
            // NUL separators keep different field splits from producing the same seed.
            val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
            return digest.take(12).joinToString("") { "%02x".format(it) }
        }

    /**
     * Falls back through alias, host name, host ID and relay host, then "Server" when the relay
     * URL cannot be parsed.
     */
    val displayName: String
        get() = profileAlias
            .trim()
            .ifBlank { hostName.trim() }
            .ifBlank { hostId.trim() }
            .ifBlank { runCatching { URI(relayUrl.trim()).host }.getOrNull().orEmpty().ifBlank { "Server" } }

    fun normalized(): ConnectionSettings = copy(
        relayUrl = relayUrl.trim(),
        hostId = hostId.trim(),
        tlsFingerprint = normalizedFingerprint,
        hostName = hostName.trim(),
        profileAlias = profileAlias.trim().take(MAX_PROFILE_ALIAS_LENGTH),
    )

    fun validationError(): String? {
        val relay = runCatching { URI(relayUrl.trim()) }.getOrNull() ?: return "Relay URL is not valid"
        if (relay.scheme?.lowercase(Locale.ROOT) !in setOf("ws", "wss") || relay.host.isNullOrBlank()) {
            return "Relay URL must start with ws:// or wss://"
        }
        val fingerprint = normalizedFingerprint
        // Length is checked first, so a wrong-length non-hex value reports the length message. An
        // empty fingerprint passes.
        if (fingerprint.isNotEmpty() && fingerprint.length != 64) {
            return "TLS fingerprint must contain 64 hexadecimal characters"
        }
        if (fingerprint.any { it !in '0'..'9' && it !in 'a'..'f' }) {
            return "TLS fingerprint is not hexadecimal"
        }
        return null
    }
}
