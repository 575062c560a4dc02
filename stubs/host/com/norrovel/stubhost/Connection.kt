package com.norrovel.stubhost

import com.norrovel.android.protocol.FrameCodec
import java.util.concurrent.ConcurrentHashMap
import org.java_websocket.WebSocket
import org.java_websocket.exceptions.WebsocketNotConnectedException

/** One client's socket on the stand-in host and what the host keeps for it. */
class Connection internal constructor(val host: StandInHost, private val socket: WebSocket) {
  @Volatile var authed = false
    internal set
  /** From the auth frame; the host keeps per-client choices (network policy) under it. */
  @Volatile var clientName = ""
    internal set
  @Volatile var clientPlatform = ""
    internal set
  /** Set by client_stream_policy {background: true}: session lists are pushed on change. */
  @Volatile var pushSessions = false

  /** Sessions whose output this client receives as PTY_OUT frames under each session's sid. */
  val attached: MutableSet<Session> = ConcurrentHashMap.newKeySet()
  /** Attached sessions shown in the mobile presentation, which get no PTY_OUT (HostTerminal). */
  val mobile: MutableSet<Session> = ConcurrentHashMap.newKeySet()

  /** Free per-connection state for the other parts of the host, by their own keys. */
  val state = ConcurrentHashMap<String, Any>()

  var networkPolicy: String
    get() = host.networkPolicies[clientName] ?: "system"
    set(value) {
      host.networkPolicies[clientName] = value
    }

  fun send(vararg fields: Pair<String, Any?>) = sendFrame(FrameCodec.control(*fields))

  fun send(fields: Map<String, Any?>) = sendFrame(FrameCodec.control(fields))

  fun error(message: String) = send("t" to "error", "message" to message)

  /** Sends one frame; a socket that closed meanwhile drops it. */
  fun sendFrame(frame: ByteArray) {
    try {
      socket.send(frame)
    } catch (_: WebsocketNotConnectedException) {
    }
  }

  /** Starts the session's output flowing to this client (counted in its viewers); returns its sid. */
  fun attach(session: Session): Int {
    attached += session
    host.sessionsChanged()
    return session.sid
  }

  fun detach(session: Session) {
    if (attached.remove(session)) host.sessionsChanged()
  }

  fun attachedSession(sid: Int): Session? = attached.firstOrNull { it.sid == sid }

  fun close() = socket.close()
}
