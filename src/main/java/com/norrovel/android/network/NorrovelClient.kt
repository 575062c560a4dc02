package com.norrovel.android.network

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.protocol.ClientStreamPolicy
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.FrameCodec
import com.norrovel.android.protocol.IncomingFrame
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * One connection to a host through its relay: an OkHttp WebSocket whose binary messages are
 * FrameCodec frames (one frame per message; text messages are ignored).
 *
 * Handshake, which the host (or the relay in front of it) must follow:
 * 1. connect() opens settings.relayUrl (ws:// or wss://) as a WebSocket and reports Connecting.
 *    When the settings carry a TLS fingerprint, the server certificate is accepted only if the
 *    SHA-256 of its DER encoding equals that fingerprint (64 lowercase hex characters); there is
 *    then no CA or host name check. Without one the system's trust applies.
 * 2. As soon as the socket is open, the client sends one CONTROL frame
 *      {t: "auth", hostId: <settings.hostId, trimmed; "" when none>, secret: <settings.secret>,
 *       clientPlatform: "android", clientName: <device name, else Build.MODEL>}
 *    and reports Authenticating. It sends nothing else until the answer.
 * 3. The host answers with a CONTROL frame:
 *      {t: "auth_ok"}  -> the client reports Connected, then calls Listener.onReady;
 *      {t: "error", message} -> the client reports Failed(message) and closes.
 *    Other frames before the answer are dropped.
 * 4. After auth_ok, a client made with backgroundMonitor = true sends
 *      {t: "client_stream_policy", background: true}
 *    and the host answers {t: "client_stream_policy_result", background: <bool>}, which sets
 *    backgroundTrafficAcknowledged and then reaches onControl like any other message.
 * From then on frames flow both ways as FrameCodec describes. A close before auth_ok is reported
 * as Failed(close reason), a close after it as Disconnected, a transport error as Failed(its
 * text).
 *
 * Callbacks arrive on OkHttp's reader thread (Connecting on the thread calling connect()), one
 * at a time. None arrives after disconnect() or after the final Disconnected or Failed.
 */
class NorrovelClient(
    private val settings: ConnectionSettings,
    private val listener: Listener,
    private val context: Context? = null,
    private val backgroundMonitor: Boolean = false,
) {
    interface Listener {
        fun onConnectionState(state: ConnectionState)
        fun onReady(client: NorrovelClient)
        fun onControl(message: ControlMessage)
        fun onPtyOutput(sid: Int, data: ByteArray)
    }

    /** Held while calling the listener, so disconnect() cannot interleave with a callback. */
    private val lock = Any()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var ready = false
    private var finished = false

    /** Whether the host agreed to push session lists to this background monitor. */
    @Volatile var backgroundTrafficAcknowledged = false
        private set

    fun connect() {
        synchronized(lock) {
            if (socket != null || finished) return
            listener.onConnectionState(ConnectionState.Connecting)
            val request = Request.Builder().url(settings.relayUrl.trim()).build()
            socket = httpClient().newWebSocket(request, SocketListener())
        }
    }

    fun disconnect() {
        synchronized(lock) {
            finished = true
            ready = false
            socket?.close(NORMAL_CLOSURE, null)
        }
    }

    /** False when the client is not authenticated yet or the socket refused the frame. */
    fun sendControl(vararg fields: Pair<String, Any?>): Boolean =
        ready && send(FrameCodec.control(*fields))

    fun sendPtyInput(sid: Int, data: ByteArray): Boolean = ready && send(FrameCodec.ptyInput(sid, data))

    fun sendResize(sid: Int, cols: Int, rows: Int) {
        if (ready) send(FrameCodec.resize(sid, cols, rows))
    }

    private fun send(frame: ByteArray): Boolean = socket?.send(frame.toByteString()) == true

    private fun httpClient(): OkHttpClient {
        val fingerprint = settings.normalizedFingerprint
        if (fingerprint.isEmpty()) return sharedClient
        val trust = FingerprintTrustManager(fingerprint)
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return sharedClient.newBuilder()
            .sslSocketFactory(tls.socketFactory, trust)
            // The pinned certificate is the host's identity; its names need not match the relay host.
            .hostnameVerifier { _, _ -> true }
            .build()
    }

    private fun clientName(): String =
        context?.let { Settings.Global.getString(it.contentResolver, Settings.Global.DEVICE_NAME) }
            ?.takeIf { it.isNotBlank() }
            ?: Build.MODEL

    /** Runs a callback unless the connection has ended. */
    private inline fun dispatch(block: () -> Unit) {
        synchronized(lock) {
            if (!finished) block()
        }
    }

    /** Reports the final state once; a failure also drops the socket. */
    private fun finish(state: ConnectionState) {
        synchronized(lock) {
            if (finished) return
            finished = true
            ready = false
            if (state is ConnectionState.Failed) socket?.cancel()
            listener.onConnectionState(state)
        }
    }

    private fun handleControl(message: ControlMessage) {
        if (!ready) {
            when (message.type) {
                "auth_ok" -> {
                    ready = true
                    if (backgroundMonitor) {
                        send(FrameCodec.control("t" to ClientStreamPolicy.REQUEST, "background" to true))
                    }
                    listener.onConnectionState(ConnectionState.Connected)
                    listener.onReady(this)
                }
                "error" -> finish(ConnectionState.Failed(message.string("message") ?: "Authentication failed"))
            }
            return
        }
        if (message.type == ClientStreamPolicy.RESULT) {
            backgroundTrafficAcknowledged = message.boolean("background") == true
        }
        listener.onControl(message)
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = dispatch {
            webSocket.send(
                FrameCodec.control(
                    "t" to "auth",
                    "hostId" to settings.hostId.trim(),
                    "secret" to settings.secret,
                    "clientPlatform" to "android",
                    "clientName" to clientName(),
                ).toByteString(),
            )
            listener.onConnectionState(ConnectionState.Authenticating)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val frame = try {
                FrameCodec.decode(bytes.toByteArray())
            } catch (error: Exception) {
                finish(ConnectionState.Failed("Invalid frame from host: ${error.message}"))
                return
            }
            dispatch {
                when (frame) {
                    is IncomingFrame.Control -> handleControl(frame.message)
                    is IncomingFrame.PtyOutput -> if (ready) listener.onPtyOutput(frame.sid, frame.payload)
                    // Input and resize frames only go from the client to the host.
                    is IncomingFrame.PtyInput, is IncomingFrame.Resize -> Unit
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
            closed(reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(reason)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            finish(ConnectionState.Failed(t.message ?: "Connection failed"))
        }

        private fun closed(reason: String) {
            synchronized(lock) {
                finish(if (ready) ConnectionState.Disconnected else ConnectionState.Failed(reason.ifBlank { "Connection closed" }))
            }
        }
    }

    /** Trusts exactly the certificate whose SHA-256 fingerprint the settings carry. */
    private class FingerprintTrustManager(private val fingerprint: String) : X509TrustManager {
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) {
            val leaf = chain.firstOrNull() ?: throw CertificateException("The server sent no certificate")
            val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
            if (digest.joinToString("") { "%02x".format(it) } != fingerprint) {
                throw CertificateException("The server's TLS fingerprint does not match")
            }
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String?) {
            throw CertificateException("Client certificates are not accepted")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private companion object {
        const val NORMAL_CLOSURE = 1000

        /** Pings let a dead connection fail within a few intervals instead of hanging. */
        val sharedClient: OkHttpClient by lazy {
            OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
        }
    }
}
