package com.norrovel.android.watch

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Minimal loopback-only HTTP/1.1 server for the Zepp watch bridge.
 *
 * Callers authenticate with an Authorization Bearer token, which is checked
 * before any route is dispatched.
 */
internal class ZeppLocalBridge(
    private val tokenProvider: () -> String,
    private val snapshotProvider: () -> ZeppBridgeSnapshot,
    private val voiceSubmitter: ((ByteArray, String?) -> ZeppVoiceSnapshot)? = null,
    private val voiceStatus: ((String) -> ZeppVoiceSnapshot?)? = null,
    private val voiceDecider: ((String, ZeppVoiceDecision) -> ZeppVoiceSnapshot?)? = null,
    private val workHandoff: ((String) -> Boolean)? = null,
    private val actionSubmitter: ((ZeppWatchAction, String) -> ZeppWatchActionSnapshot)? = null,
    private val actionStatus: ((String) -> ZeppWatchActionSnapshot?)? = null,
    private val requestedPort: Int = PORT,
) : Closeable {
    /**
     * A non-null value means the bridge is started; start and close change it under the instance
     * monitor, while boundPort reads it without locking.
     */
    private var server: ServerSocket? = null
    private var worker: ExecutorService? = null

    /**
     * This is 0 before start and after close; when requestedPort is 0 the system picks a free
     * port, and this reports that port.
     */
    val boundPort: Int get() = server?.localPort ?: 0

    @Synchronized
    fun start(): Boolean {
        // Calling start again while running does nothing and still reports success.
        if (server != null) return true
        // Any bind failure, such as the port already being in use, returns false and leaves both
        // fields null, so start can be retried later.
        val candidate = runCatching {
            ServerSocket().apply {
                // This must be set before bind to take effect; it allows rebinding the port while
                // old connections are still in TIME_WAIT.
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getByName(LOOPBACK_IPV4), requestedPort), BACKLOG)
            }
        }.getOrNull() ?: return false
        server = candidate
        ZeppBridgeRuntimeState.markRunning(candidate.localPort)
        // A single thread serves requests in sequence, so a slow client delays the others by up to
        // SOCKET_TIMEOUT_MS per read; the daemon flag keeps the thread from holding the process
        // open.
        worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "norrovel-zepp-loopback").apply { isDaemon = true }
        }.also { it.execute { acceptLoop(candidate) } }
        return true
    }

    private fun acceptLoop(serverSocket: ServerSocket) {
        while (!serverSocket.isClosed) {
            // accept throws once close() closes the socket, and the loop then returns.
            val client = runCatching { serverSocket.accept() }.getOrNull() ?: return
            // Handler exceptions are swallowed so that one bad request does not stop the loop, and
            // the client socket is closed either way.
            runCatching { handle(client) }
            runCatching { client.close() }
        }
    }

    private fun handle(client: Socket) {
        // A peer that is not on loopback is closed without any response.
        if (!client.inetAddress.isLoopbackAddress) return
        // The timeout applies to each blocking read; a stalled client causes a
        // SocketTimeoutException, which acceptLoop swallows.
        client.soTimeout = SOCKET_TIMEOUT_MS
        // The voice body is read later through this same buffered reader, because bytes past the
        // headers may already sit in its buffer; US-ASCII decodes one char per byte.
        val reader = BufferedReader(InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII))
        val requestLine = reader.readLine()?.take(MAX_REQUEST_LINE) ?: return
        val headers = linkedMapOf<String, String>()
        // Reads at most MAX_HEADERS lines and stops at the blank line that ends the header block.
        for (index in 0 until MAX_HEADERS) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // The colon must be at index 1 or later, so lines with no name or no colon are
            // skipped; names are lowercased for lookup, and a repeated name keeps its last value.
            if (colon in 1 until line.length) {
                headers[line.substring(0, colon).trim().lowercase(Locale.US)] =
                    line.substring(colon + 1).trim()
            }
        }
        // For example, "GET /v1/status?x=1 HTTP/1.1" gives method "GET" and path "/v1/status",
        // because the query string is dropped.
        val parts = requestLine.split(' ')
        if (parts.size < 2) return
        val method = parts[0]
        val path = parts[1].substringBefore('?')
        // The prefix match is case-sensitive; a missing header yields "", which never matches
        // because tokensEqual rejects differing lengths.
        val supplied = headers["authorization"]?.removePrefix("Bearer ") ?: ""
        // Authentication runs before routing, so a request without a valid token gets 401 even on
        // a path that does not exist.
        if (!tokensEqual(tokenProvider(), supplied)) {
            respond(client, 401, "Unauthorized", """{"error":"unauthorized"}""")
            return
        }
        when {
            method == "GET" && path == STATUS_PATH -> respond(client, 200, "OK", snapshotProvider().toJson())
            method == "POST" && path == VOICE_PATH -> handleVoiceUpload(client, reader, headers)
            // The rest of the path becomes the id, and handleVoiceStatus validates it; the exact
            // path "/v1/voice" does not match here, since the trailing slash is required.
            method == "GET" && path.startsWith("/v1/voice/") -> handleVoiceStatus(client, path.removePrefix("/v1/voice/"))
            method == "POST" && path == VOICE_DECISION_PATH -> handleVoiceDecision(client, headers)
            method == "POST" && path == OPEN_SESSION_PATH -> handleOpenSession(client, headers)
            method == "POST" && path == ACTION_PATH -> handleAction(client, headers)
            method == "GET" && path.startsWith("/v1/action/") -> handleActionStatus(client, path.removePrefix("/v1/action/"))
            else -> respond(client, 404, "Not Found", """{"error":"not_found"}""")
        }
    }

    private fun handleOpenSession(client: Socket, headers: Map<String, String>) {
        // The session id must be non-blank, at most MAX_SOURCE_SESSION_ID_CHARS long and free of
        // control characters; otherwise the request gets 400.
        val sourceSessionId = headers[SOURCE_SESSION_HEADER]
            ?.takeIf { it.isNotBlank() &&
                it.length <= MAX_SOURCE_SESSION_ID_CHARS &&
                it.none { character -> character.isISOControl() } }
        if (sourceSessionId == null) {
            respond(client, 400, "Bad Request", """{"error":"invalid_session"}""")
            return
        }
        val handoff = workHandoff
        if (handoff == null) {
            respond(client, 503, "Service Unavailable", """{"error":"handoff_unavailable"}""")
            return
        }
        // An exception thrown by the handoff callback is treated like a false result and reported
        // as 503.
        if (runCatching { handoff(sourceSessionId) }.getOrDefault(false)) {
            respond(client, 202, "Accepted", """{"version":1,"opened":true}""")
        } else {
            respond(client, 503, "Service Unavailable", """{"error":"handoff_unavailable"}""")
        }
    }

    private fun handleAction(client: Socket, headers: Map<String, String>) {
        val sourceSessionId = headers[SOURCE_SESSION_HEADER]
            ?.takeIf { it.isNotBlank() &&
                it.length <= MAX_SOURCE_SESSION_ID_CHARS &&
                it.none { character -> character.isISOControl() } }
        if (sourceSessionId == null) {
            respond(client, 400, "Bad Request", """{"error":"invalid_session"}""")
            return
        }
        // A missing or unrecognised action name gives 400 before the submitter is checked.
        val action = ZeppWatchAction.fromWireName(headers[ACTION_HEADER] ?: "")
        if (action == null) {
            respond(client, 400, "Bad Request", """{"error":"invalid_action"}""")
            return
        }
        val submit = actionSubmitter
            ?: return respond(client, 503, "Service Unavailable", """{"error":"action_unavailable"}""")
        try {
            respond(client, 202, "Accepted", submit(action, sourceSessionId).toJson())
        } catch (error: VoiceUnavailableException) {
            // The exception message is sent back as a JSON string, quoted by jsonQuoted.
            respond(client, 503, "Service Unavailable", """{"error":${jsonQuoted(error.message.orEmpty())}}""")
        } catch (_: IllegalArgumentException) {
            respond(client, 400, "Bad Request", """{"error":"invalid_action"}""")
        } catch (_: Exception) {
            respond(client, 500, "Internal Server Error", """{"error":"action_failed"}""")
        }
    }

    private fun handleActionStatus(client: Socket, actionId: String) {
        // Action ids are checked against the same 36-character pattern as voice ids.
        if (!VOICE_ID.matches(actionId)) {
            respond(client, 404, "Not Found", """{"error":"not_found"}""")
            return
        }
        val action = actionStatus?.invoke(actionId)
        if (action == null) {
            respond(client, 404, "Not Found", """{"error":"not_found"}""")
        } else {
            respond(client, 200, "OK", action.toJson())
        }
    }

    private fun handleVoiceUpload(
        client: Socket,
        reader: BufferedReader,
        headers: Map<String, String>,
    ) {
        val submit = voiceSubmitter
            ?: return respond(client, 503, "Service Unavailable", """{"error":"voice_unavailable"}""")
        // Content-Length counts chars here, which equal bytes because the reader decodes US-ASCII;
        // a missing, non-numeric, zero or oversized value gives 413.
        val contentLength = headers["content-length"]?.toIntOrNull()
        if (contentLength == null || contentLength !in 1..MAX_VOICE_BODY_CHARS) {
            respond(client, 413, "Content Too Large", """{"error":"invalid_audio"}""")
            return
        }
        val bodyChars = CharArray(contentLength)
        var read = 0
        // A single read may return fewer chars than asked, so reading loops until the buffer is
        // full; an early end of stream leaves it short, which gives 400.
        while (read < bodyChars.size) {
            val count = reader.read(bodyChars, read, bodyChars.size - read)
            if (count < 0) break
            read += count
        }
        if (read != bodyChars.size) {
            respond(client, 400, "Bad Request", """{"error":"invalid_audio"}""")
            return
        }
        // A body of MAX_VOICE_BODY_CHARS base64 chars decodes to at most 1,050,000 bytes.
        val audio = decodeBase64(String(bodyChars))
        if (audio == null) {
            respond(client, 400, "Bad Request", """{"error":"invalid_audio"}""")
            return
        }
        try {
            // Unlike the action and open-session routes, this header is optional: a missing, too
            // long or control-character value becomes null instead of causing 400.
            val sourceSessionId = headers[SOURCE_SESSION_HEADER]
                ?.takeIf { it.length <= MAX_SOURCE_SESSION_ID_CHARS && it.none(Char::isISOControl) }
            respond(client, 202, "Accepted", submit(audio, sourceSessionId).toJson())
        } catch (_: VoiceBusyException) {
            respond(client, 409, "Conflict", """{"error":"voice_busy"}""")
        } catch (error: VoiceUnavailableException) {
            respond(client, 503, "Service Unavailable", """{"error":${jsonQuoted(error.message.orEmpty())}}""")
        } catch (_: IllegalArgumentException) {
            respond(client, 400, "Bad Request", """{"error":"invalid_audio"}""")
        } catch (_: Exception) {
            respond(client, 500, "Internal Server Error", """{"error":"voice_failed"}""")
        }
    }

    private fun handleVoiceStatus(client: Socket, voiceId: String) {
        if (!VOICE_ID.matches(voiceId)) {
            respond(client, 404, "Not Found", """{"error":"not_found"}""")
            return
        }
        val snapshot = voiceStatus?.invoke(voiceId)
        if (snapshot == null) {
            respond(client, 404, "Not Found", """{"error":"not_found"}""")
        } else {
            respond(client, 200, "OK", snapshot.toJson())
        }
    }

    private fun handleVoiceDecision(client: Socket, headers: Map<String, String>) {
        // This route takes the voice id from a header, not from the path, and a missing header
        // fails the pattern check.
        val voiceId = headers[VOICE_ID_HEADER].orEmpty()
        if (!VOICE_ID.matches(voiceId)) {
            respond(client, 400, "Bad Request", """{"error":"invalid_voice_id"}""")
            return
        }
        val decision = ZeppVoiceDecision.fromWireName(headers[VOICE_DECISION_HEADER] ?: "")
        if (decision == null) {
            respond(client, 400, "Bad Request", """{"error":"invalid_decision"}""")
            return
        }
        val decide = voiceDecider
            ?: return respond(client, 503, "Service Unavailable", """{"error":"voice_unavailable"}""")
        try {
            val snapshot = decide(voiceId, decision)
            // A null result means the callback did not know the id, so the response is 404; a
            // VoiceDecisionException's message is returned with 409.
            if (snapshot == null) {
                respond(client, 404, "Not Found", """{"error":"not_found"}""")
            } else {
                respond(client, 202, "Accepted", snapshot.toJson())
            }
        } catch (error: VoiceDecisionException) {
            respond(client, 409, "Conflict", """{"error":${jsonQuoted(error.message.orEmpty())}}""")
        } catch (_: Exception) {
            respond(client, 500, "Internal Server Error", """{"error":"voice_failed"}""")
        }
    }

    private fun respond(client: Socket, status: Int, reason: String, body: String) {
        // Content-Length uses the UTF-8 byte count of the body, not its char count, so non-ASCII
        // text is framed correctly.
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        val header = buildString {
            append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
            append("Content-Type: application/json; charset=utf-8\r\n")
            append("Content-Length: ").append(bytes.size).append("\r\n")
            append("Cache-Control: no-store\r\n")
            // Connection: close matches acceptLoop, which closes the socket after a single
            // response.
            append("Connection: close\r\n\r\n")
        }.toByteArray(StandardCharsets.US_ASCII)
        client.getOutputStream().apply {
            write(header)
            write(bytes)
            flush()
        }
    }

    override fun close() {
        // The fields are cleared under the lock so that a concurrent start sees null and can bind
        // again; the slow teardown then happens outside the lock.
        val (toClose, toStop) = synchronized(this) {
            ZeppBridgeRuntimeState.markStopped()
            (server to worker).also { server = null; worker = null }
        }
        // Closing the socket makes the blocked accept throw, and shutdownNow then interrupts the
        // worker thread.
        runCatching { toClose?.close() }
        toStop?.shutdownNow()
    }

    companion object {
        const val LOOPBACK_IPV4 = "127.0.0.1"
        const val PORT = 47391
        const val STATUS_PATH = "/v1/status"
        const val VOICE_PATH = "/v1/voice"
        const val VOICE_DECISION_PATH = "/v1/voice-decision"
        const val OPEN_SESSION_PATH = "/v1/open-session"
        const val ACTION_PATH = "/v1/action"
        private const val ACTION_HEADER = "x-norrovel-action"
        private const val SOURCE_SESSION_HEADER = "x-norrovel-source-session"
        private const val VOICE_ID_HEADER = "x-norrovel-voice-id"
        private const val VOICE_DECISION_HEADER = "x-norrovel-voice-decision"
        /**
         * This is the number of pending connections the OS queues while the single thread is busy.
         */
        private const val BACKLOG = 4
        private const val SOCKET_TIMEOUT_MS = 3000
        private const val MAX_HEADERS = 32
        private const val MAX_REQUEST_LINE = 2048
        private const val MAX_SOURCE_SESSION_ID_CHARS = 256
        private const val MAX_VOICE_BODY_CHARS = 1_400_000
        /**
         * Decodes standard padded base64 strictly: the length must be a non-zero multiple of 4,
         * and '=' may appear only at the end. For example, "TWE=" gives padding 1 and an output
         * size of 2; T=19 and W=22 give byte 77, then W and E=4 give byte 97, and the third byte
         * is dropped.
         */
        internal fun decodeBase64(value: String): ByteArray? {
            if (value.isEmpty() || value.length % 4 != 0) return null
            val padding = when {
                value.endsWith("==") -> 2
                value.endsWith('=') -> 1
                else -> 0
            }
            val output = ByteArray((value.length / 4) * 3 - padding)
            var cursor = 0
            var outputIndex = 0
            while (cursor < value.length) {
                val a = base64Value(value[cursor++]) ?: return null
                val b = base64Value(value[cursor++]) ?: return null
                val cCharacter = value[cursor++]
                val dCharacter = value[cursor++]
                val c = if (cCharacter == '=') 0 else base64Value(cCharacter) ?: return null
                val d = if (dCharacter == '=') 0 else base64Value(dCharacter) ?: return null
                // The third char may be '=' only if the fourth is too, and padding is allowed only
                // in the final quartet; the first two chars cannot be '=' because base64Value
                // rejects it.
                if ((cCharacter == '=' && dCharacter != '=') ||
                    (cCharacter == '=' && cursor != value.length) ||
                    (dCharacter == '=' && cursor != value.length)
                ) return null
                // These bounds checks drop the one or two bytes that padding stands for in the
                // final quartet.
                if (outputIndex < output.size) {
                    output[outputIndex++] = ((a shl 2) or (b shr 4)).toByte()
                }
                if (outputIndex < output.size) {
                    output[outputIndex++] = (((b and 0xF) shl 4) or (c shr 2)).toByte()
                }
                if (outputIndex < output.size) {
                    output[outputIndex++] = (((c and 0x3) shl 6) or d).toByte()
                }
            }
            return output
        }

        /**
         * matches requires the whole string to fit, so this checks only the 36-character length of
         * a UUID string and its allowed characters, not where the hyphens sit.
         */
        private val VOICE_ID = Regex("[0-9a-fA-F-]{36}")

        /**
         * Maps the standard alphabet to 0 through 63; any other character, including '=', gives
         * null.
         */
        private fun base64Value(character: Char): Int? = when (character) {
            in 'A'..'Z' -> character - 'A'
            in 'a'..'z' -> character - 'a' + 26
            in '0'..'9' -> character - '0' + 52
            '+' -> 62
            '/' -> 63
            else -> null
        }

        internal fun tokensEqual(expected: String, supplied: String): Boolean {
            // With an empty expected token, every request gets 401, so no route is reachable until
            // a token is set.
            if (expected.isEmpty()) return false
            // MessageDigest.isEqual compares in constant time, so request timing
            // does not reveal how much of the token matched.
            return MessageDigest.isEqual(
                expected.toByteArray(StandardCharsets.US_ASCII),
                supplied.toByteArray(StandardCharsets.US_ASCII),
            )
        }

    }
}
