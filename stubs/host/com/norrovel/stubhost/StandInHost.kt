package com.norrovel.stubhost

import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.FrameCodec
import com.norrovel.android.protocol.IncomingFrame
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedSelectorException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * A plain stand-in for the Norrovel desktop host and the relay in front of it, which are another
 * program that these machines lack. It is not the product's host: it does the host's part of what
 * the app sends for real (real processes on pseudo-terminals, real files under root) and nothing
 * more, so the app's screens can be run and tested against it.
 *
 * It listens on 127.0.0.1 (port, host id, secret, root directory and agent commands are
 * settings), takes several WebSocket clients at once and speaks FrameCodec frames, one per binary
 * message (text messages are ignored). Every client follows this handshake, the one NorrovelClient
 * follows:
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
 * This stand-in serves plain ws:// only. An empty hostId picks its one host; another host id is
 * answered with "Host not found", a wrong secret with "Authentication failed", and the socket is
 * closed. Right after auth_ok it sends host_list_result. A control type that no handler took is
 * answered with {t: "error", message: "Unknown message type: <t>"}.
 *
 * Other parts of the host live in one file each (HostTerminal.kt, ...) as an extension function
 * installX() that registers handlers with on(type); init calls each of them once.
 */
class StandInHost(val settings: HostSettings) {
  val hostId: String get() = settings.hostId
  val secret: String get() = settings.secret
  val root: File get() = settings.root

  /** The bound port once started (a free one when settings.port is 0). */
  @Volatile var port: Int = settings.port
    private set
  val url: String get() = "ws://127.0.0.1:$port"

  /** Sessions by session id; a pty session leaves when its process ends, a herdr one when killed. */
  val sessions = ConcurrentHashMap<String, Session>()
  val connections: MutableSet<Connection> = ConcurrentHashMap.newKeySet()

  /** The network policy each client (by its clientName) chose: "system" or "direct". */
  val networkPolicies = ConcurrentHashMap<String, String>()

  private val handlers = ConcurrentHashMap<String, (Connection, ControlMessage) -> Unit>()
  private val closeListeners = CopyOnWriteArrayList<(Connection) -> Unit>()
  private val startListeners = CopyOnWriteArrayList<(Session) -> Unit>()
  private val nextSid = AtomicInteger(1)
  private var server: WebSocketServer? = null

  init {
    installBase()
    installTerminal()
    installReview()
    installFiles()
    installTools()
    installBrain()
    installChat()
    installVoice()
    installLearning()
  }

  /** Registers the handler of one control type, replacing any earlier one. */
  fun on(type: String, handler: (connection: Connection, message: ControlMessage) -> Unit) {
    handlers[type] = handler
  }

  /** Called once when an authenticated or not connection closes, after it left its sessions. */
  fun onClose(listener: (Connection) -> Unit) {
    closeListeners += listener
  }

  /** Called with each new session before its output starts flowing. */
  fun onSessionStart(listener: (Session) -> Unit) {
    startListeners += listener
  }

  fun start(): StandInHost {
    val started = CountDownLatch(1)
    var failure: Exception? = null
    val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", settings.port)) {
      override fun onStart() = started.countDown()

      override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {
        val connection = Connection(this@StandInHost, socket)
        socket.setAttachment(connection)
        this@StandInHost.connections += connection
      }

      override fun onClose(socket: WebSocket, code: Int, reason: String?, remote: Boolean) {
        val connection = socket.getAttachment<Connection>() ?: return
        this@StandInHost.connections -= connection
        if (connection.attached.isNotEmpty()) {
          connection.attached.clear()
          sessionsChanged()
        }
        closeListeners.forEach { it(connection) }
      }

      override fun onMessage(socket: WebSocket, message: String) = Unit

      override fun onMessage(socket: WebSocket, message: ByteBuffer) {
        val bytes = ByteArray(message.remaining()).also(message::get)
        receive(socket.getAttachment() ?: return, bytes)
      }

      override fun onError(socket: WebSocket?, error: Exception) {
        if (socket == null) {
          failure = error
          started.countDown()
        }
      }
    }
    server.isReuseAddr = true
    server.isDaemon = true
    server.start()
    check(started.await(10, TimeUnit.SECONDS)) { "the stand-in host did not start" }
    failure?.let { throw it }
    this.server = server
    port = server.port
    return this
  }

  fun stop() {
    sessions.values.forEach(Session::kill)
    // Java-WebSocket's stop closes the connections while its selector thread may already be
    // closing the selector; a connection caught in that moment throws, with the server down.
    try {
      server?.stop(1000)
    } catch (_: ClosedSelectorException) {
    }
    server = null
  }

  /**
   * Starts a process for agent ("shell" or a name in settings.agents), or the given command line
   * under that agent's name, and lists it.
   */
  fun startSession(agent: String, cols: Int = 80, rows: Int = 24, command: String? = null): Session {
    val command = command ?: if (agent == "shell") settings.shell else settings.agents[agent]
    require(command != null) { "Unknown agent: $agent" }
    val session = Session(this, agent, command, nextSid.getAndIncrement(), cols, rows)
    sessions[session.sessionId] = session
    startListeners.forEach { it(session) }
    session.begin()
    sessionsChanged()
    return session
  }

  fun sessionList(): List<Map<String, Any?>> = sessions.values.map(Session::info)

  /** Sends a control message to every authenticated client. */
  fun broadcast(vararg fields: Pair<String, Any?>) {
    val frame = FrameCodec.control(*fields)
    connections.filter { it.authed }.forEach { it.sendFrame(frame) }
  }

  /** Pushes the session list to the clients that asked for pushed lists. */
  fun sessionsChanged() {
    val frame = FrameCodec.control("t" to "session_list_result", "sessions" to sessionList())
    connections.filter { it.authed && it.pushSessions }.forEach { it.sendFrame(frame) }
  }

  internal fun ended(session: Session, exitCode: Int) {
    if (!session.herdr || session.killed) sessions.remove(session.sessionId)
    connections.filter { session in it.attached }.forEach { connection ->
      connection.attached -= session
      connection.send("t" to "session_exit", "sessionId" to session.sessionId, "sid" to session.sid, "exitCode" to exitCode)
    }
    sessionsChanged()
  }

  private fun receive(connection: Connection, bytes: ByteArray) {
    val frame = try {
      FrameCodec.decode(bytes)
    } catch (error: Exception) {
      connection.error("Invalid frame: ${error.message}")
      return
    }
    if (frame is IncomingFrame.Control && !connection.authed) {
      authenticate(connection, frame.message)
      return
    }
    if (!connection.authed) return
    when (frame) {
      is IncomingFrame.Control -> dispatch(connection, frame.message)
      is IncomingFrame.PtyInput -> connection.attachedSession(frame.sid)?.write(frame.payload)
      is IncomingFrame.Resize -> connection.attachedSession(frame.sid)?.resize(frame.cols, frame.rows)
      // Output only goes from the host to its clients.
      is IncomingFrame.PtyOutput -> Unit
    }
  }

  private fun authenticate(connection: Connection, message: ControlMessage) {
    val requested = message.string("hostId").orEmpty().trim()
    val refusal = when {
      message.type != "auth" -> "Authentication required"
      requested.isNotEmpty() && requested != hostId -> "Host not found: $requested"
      message.string("secret") != secret -> "Authentication failed: wrong secret"
      else -> null
    }
    if (refusal != null) {
      connection.error(refusal)
      connection.close()
      return
    }
    connection.clientName = message.string("clientName").orEmpty()
    connection.clientPlatform = message.string("clientPlatform").orEmpty()
    connection.authed = true
    connection.send("t" to "auth_ok")
    connection.send(
      "t" to "host_list_result",
      "hosts" to listOf(mapOf("hostId" to hostId, "name" to settings.hostName)),
      "selectedHostId" to hostId,
    )
  }

  private fun dispatch(connection: Connection, message: ControlMessage) {
    val handler = handlers[message.type]
    if (handler == null) {
      connection.error("Unknown message type: ${message.type}")
      return
    }
    try {
      handler(connection, message)
    } catch (error: Exception) {
      connection.error(error.message ?: error.toString())
    }
  }

  private fun installBase() {
    on("session_list") { connection, _ ->
      connection.send("t" to "session_list_result", "sessions" to sessionList())
    }
    on("agents") { connection, _ ->
      connection.send("t" to "agents_result", "names" to listOf("shell") + settings.agents.keys)
    }
    on("kill") { connection, message ->
      val sessionId = message.string("sessionId").orEmpty()
      val session = sessions[sessionId]
      if (session == null) {
        connection.error("No session $sessionId")
      } else {
        session.kill()
        // An ended herdr session has no process left to end; it only leaves the list.
        if (session.exitCode != null && sessions.remove(sessionId) != null) sessionsChanged()
      }
    }
    on("network_policy_get") { connection, message ->
      connection.sendNetworkPolicy(message.string("requestId"), changed = false)
    }
    on("network_policy_set") { connection, message ->
      val policy = message.string("policy")
      require(policy == "system" || policy == "direct") { "Unknown network policy: $policy" }
      val changed = connection.networkPolicy != policy
      connection.networkPolicy = policy
      connection.sendNetworkPolicy(message.string("requestId"), changed)
    }
    on("client_stream_policy") { connection, message ->
      connection.pushSessions = message.boolean("background") == true
      connection.send("t" to "client_stream_policy_result", "background" to connection.pushSessions)
    }
  }

  private fun Connection.sendNetworkPolicy(requestId: String?, changed: Boolean) {
    val proxy = listOf("https_proxy", "HTTPS_PROXY", "http_proxy", "HTTP_PROXY", "all_proxy", "ALL_PROXY")
      .any { !System.getenv(it).isNullOrBlank() }
    send(
      "t" to "network_policy_result",
      "requestId" to requestId,
      "policy" to networkPolicy,
      "changed" to changed,
      "proxyDetected" to proxy,
    )
  }
}

/**
 * The stand-in's settings. agents maps each agent name besides "shell" to the command line that
 * starts it (run by /bin/sh -c in root).
 */
data class HostSettings(
  val port: Int = 0,
  val hostId: String = "stand-in",
  val hostName: String = "Stand-in host",
  val secret: String = "stand-in-secret",
  val root: File = File(System.getProperty("user.dir")),
  val agents: Map<String, String> = emptyMap(),
  // A plain sh: an interactive bash runs the machine's ~/.bashrc, which can stall for a minute.
  val shell: String = "/bin/sh",
)

/**
 * Runs the stand-in until killed. Settings come from key=value arguments or stubhost.<key>
 * system properties: port, hostId, hostName, secret, root, and agent.<name>=<command>.
 */
fun main(args: Array<String>) {
  val values = System.getProperties().stringPropertyNames()
    .filter { it.startsWith("stubhost.") }
    .associate { it.removePrefix("stubhost.") to System.getProperty(it) } +
    args.filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
  val defaults = HostSettings()
  val host = StandInHost(
    HostSettings(
      port = values["port"]?.toInt() ?: 7400,
      hostId = values["hostId"] ?: defaults.hostId,
      hostName = values["hostName"] ?: defaults.hostName,
      secret = values["secret"] ?: defaults.secret,
      root = values["root"]?.let(::File) ?: defaults.root,
      agents = values.filterKeys { it.startsWith("agent.") }.mapKeys { it.key.removePrefix("agent.") },
    ),
  ).start()
  println("Stand-in host ${host.hostId} on ${host.url} (secret ${host.secret}, root ${host.root})")
  host.readDesktopInput(System.`in`)
  Thread.currentThread().join()
}
