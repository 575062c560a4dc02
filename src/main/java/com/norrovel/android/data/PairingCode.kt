package com.norrovel.android.data

import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object PairingCode {
    private val roomPath = Regex("^/r/[a-fA-F0-9]{64}$")
    const val ROOM_KEY_HEADER = "X-Norrovel-Room-Key"

    @Throws(UnsupportedEncodingException::class)
    fun parse(value: String): ConnectionSettings {
        val uri = runCatching { URI(value.trim()) }.getOrNull()
            ?: throw IllegalArgumentException("This is not a Norrovel pairing QR")
        if (uri.scheme != "norrovel" || uri.host != "pair") {
            throw IllegalArgumentException("This is not a Norrovel pairing QR")
        }
        // The raw query is split before decoding, so an encoded & or = stays inside its value.
        // Segments without = are dropped, and a repeated key keeps its last value.
        val fields = (uri.rawQuery.orEmpty().split('&'))
            .mapNotNull { segment ->
                val separator = segment.indexOf('=')
                if (separator < 0) null else {
                    val key = decode(segment.substring(0, separator))
                    val value = decode(segment.substring(separator + 1))
                    key to value
                }
            }
            .toMap()
        // A missing v also fails, since null is not "1".
        if (fields["v"] != "1") throw IllegalArgumentException("This pairing QR version is not supported")
        val relay = fields["relay"].orEmpty()
        val secret = fields["secret"].orEmpty()
        val hostId = fields["host"].orEmpty()
        val hostName = fields["name"].orEmpty()
        val fingerprint = fields["pin"].orEmpty()
        val relayUri = runCatching { URI(relay) }.getOrNull()
        // Only wss with a non-blank host passes, so a ws relay fails here.
        val secure = relayUri?.scheme == "wss" && !relayUri.host.isNullOrBlank()
        if (!secure) throw IllegalArgumentException("Pairing requires a secure Cloudflare relay")
        // Length is counted after decoding, so an empty secret fails.
        if (secret.length !in 16..256) throw IllegalArgumentException("The pairing key is invalid")
        // Host ID and fingerprint are optional, and empty values skip their checks.
        if (hostId.isNotEmpty() && !Regex("^[a-zA-Z0-9._:-]{1,128}$").matches(hostId)) {
            throw IllegalArgumentException("The pairing host ID is invalid")
        }
        if (hostName.length > 128) throw IllegalArgumentException("The pairing host name is too long")
        if (fingerprint.isNotEmpty() && !Regex("^[a-fA-F0-9]{64}$").matches(fingerprint)) {
            throw IllegalArgumentException("The pairing TLS fingerprint is invalid")
        }
        return ConnectionSettings(relay, hostId, secret, fingerprint.lowercase(Locale.ROOT), hostName)
    }

    /**
     * Returns true only for a wss URL, in any letter case, whose path is exactly /r/ followed by
     * 64 hex characters; a query string does not affect the match.
     */
    fun isHostedRoom(relayUrl: String): Boolean {
        val uri = runCatching { URI(relayUrl.trim()) }.getOrNull() ?: return false
        return uri.scheme.equals("wss", ignoreCase = true) && roomPath.matches(uri.path.orEmpty())
    }

    /**
     * URLDecoder turns + into a space and percent escapes into UTF-8 characters.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun decode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8.name())
}
