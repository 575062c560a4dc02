package com.norrovel.stubhost

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The terminal part. session_create starts a session of the agent ("shell" or one of the
 * settings' agents) at the client's size and answers session_created; attach answers attach_ok
 * for a listed session (at the client's size) or "No session <id>". Both then send the session's
 * recent output as one PTY_OUT frame and attach the client, so PTY_OUT, PTY_IN, PTY_RESIZE and
 * session_exit flow as the base does them. session_message reports text the client already typed
 * into the session, so it needs nothing more. session_upload saves the image bytes as a file in
 * the session's working directory and answers its path.
 *
 * Mobile presentation (attach with presentation "mobile"): the client gets no PTY_OUT for that
 * session but terminal_mobile_snapshot {sid, revision, payload}, then for each chunk of output
 * that adds text terminal_mobile_patch {sid, baseRevision, revision, payload} (a new snapshot
 * when mobilePatches is not true); terminal_mobile_resync answers with a snapshot. Payloads are
 * UTF-8 text: a snapshot carries the text of the session's screen (its output with terminal
 * escapes and carriage returns removed, the last 64 KiB of it), a patch the text appended since
 * its base revision. Lines end in "\n".
 */
fun StandInHost.installTerminal() {
  val screens = ConcurrentHashMap<String, MobileScreen>()
  onSessionStart { session ->
    val screen = MobileScreen(session)
    screens[session.sessionId] = screen
    session.outputListeners += screen::output
  }
  onClose { connection -> screens.values.forEach { synchronized(it.session) { it.viewers -= connection } } }

  // The session's lock keeps its output from flowing between the replay and the attach.
  fun Connection.open(session: Session, reply: String, presentation: String?, patches: Boolean) =
    synchronized(session) {
      send("t" to reply, "sessionId" to session.sessionId, "sid" to session.sid)
      val screen = screens.getValue(session.sessionId)
      if (presentation == "mobile") {
        mobile += session
        screen.viewers[this] = patches
        screen.sendSnapshot(this)
      } else {
        mobile -= session
        screen.viewers -= this
        sendFrame(session.ptyOutput(session.recentOutput()))
      }
      attach(session)
    }

  on("session_create") { connection, message ->
    val session = startSession(message.string("agent") ?: "shell", message.int("cols") ?: 80, message.int("rows") ?: 24)
    connection.open(session, "session_created", "terminal", patches = false)
  }
  on("attach") { connection, message ->
    val sessionId = message.string("sessionId").orEmpty()
    val session = sessions[sessionId] ?: return@on connection.error("No session $sessionId")
    val presentation = message.string("presentation")
    val cols = message.int("cols")
    val rows = message.int("rows")
    // The mobile presentation leaves the session's own terminal at its size.
    if (presentation != "mobile" && cols != null && rows != null) session.resize(cols, rows)
    connection.open(session, "attach_ok", presentation, message.boolean("mobilePatches") == true)
  }
  on("session_message") { connection, message ->
    val sessionId = message.string("sessionId").orEmpty()
    if (sessions[sessionId] == null) connection.error("No session $sessionId")
  }
  on("terminal_mobile_resync") { connection, message ->
    val session = connection.attachedSession(message.int("sid") ?: -1) ?: return@on
    val screen = screens.getValue(session.sessionId)
    synchronized(session) { if (connection in screen.viewers) screen.sendSnapshot(connection) }
  }
  on("session_upload") { connection, message ->
    val sessionId = message.string("sessionId").orEmpty()
    val reply = mapOf("t" to "session_upload_result", "id" to message.string("id"), "sessionId" to sessionId)
    val session = sessions[sessionId]
    val data = message.bytes("data")
    val result = when {
      session == null -> mapOf("error" to "No session $sessionId")
      data == null -> mapOf("error" to "No image data")
      else -> {
        val extension = message.string("mime").orEmpty().substringAfter("image/", "bin")
        val file = File(session.workspace, "upload-${UUID.randomUUID().toString().take(8)}.$extension")
        file.writeBytes(data)
        mapOf("path" to file.absolutePath)
      }
    }
    connection.send(reply + result)
  }
}

/**
 * One session's mobile presentation: its output as plain text, one revision per chunk that adds
 * text. Used under the session's lock (its output listener runs under it).
 */
private class MobileScreen(val session: Session) {
  /** The clients shown this screen, each with whether it takes patches. */
  val viewers = mutableMapOf<Connection, Boolean>()
  private val text = StringBuilder()
  private var revision = 0
  /** The end of the last chunk when it cut a character or an escape sequence in two. */
  private var carry = ByteArray(0)

  fun output(chunk: ByteArray) {
    val added = plainText(chunk)
    if (added.isEmpty()) return
    text.append(added)
    if (text.length > LIMIT) text.delete(0, text.length - LIMIT)
    revision += 1
    viewers.forEach { (connection, patches) ->
      if (!patches) return@forEach sendSnapshot(connection)
      connection.send(
        "t" to "terminal_mobile_patch",
        "sid" to session.sid,
        "baseRevision" to revision - 1,
        "revision" to revision,
        "payload" to added.toByteArray(),
      )
    }
  }

  fun sendSnapshot(connection: Connection) = connection.send(
    "t" to "terminal_mobile_snapshot",
    "sid" to session.sid,
    "revision" to revision,
    "payload" to text.toString().toByteArray(),
  )

  private fun plainText(chunk: ByteArray): String {
    val bytes = carry + chunk
    val whole = wholeCharacters(bytes)
    val raw = String(bytes, 0, whole, Charsets.UTF_8)
    val escape = raw.lastIndexOf('\u001b')
    val cut = if (escape >= 0 && raw.length - escape < 256 && ESCAPES.find(raw, escape)?.range?.first != escape) escape else raw.length
    carry = raw.substring(cut).toByteArray() + bytes.copyOfRange(whole, bytes.size)
    return raw.substring(0, cut).replace(ESCAPES, "").replace("\r\n", "\n")
      .filter { it == '\n' || it == '\t' || it >= ' ' }
  }

  /** The length of the longest start of bytes that ends on a whole UTF-8 character. */
  private fun wholeCharacters(bytes: ByteArray): Int {
    var start = bytes.size - 1
    while (start > 0 && start > bytes.size - 4 && bytes[start].toInt() and 0xC0 == 0x80) start--
    if (start < 0) return 0
    val lead = bytes[start].toInt() and 0xFF
    val length = when {
      lead >= 0xF0 -> 4
      lead >= 0xE0 -> 3
      lead >= 0xC0 -> 2
      else -> 1
    }
    return if (start + length > bytes.size) start else bytes.size
  }

  private companion object {
    const val LIMIT = 64 * 1024
    /** CSI, OSC, and the other escape sequences (character sets, keypad modes, ...). */
    val ESCAPES = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(\u0007|\u001B\\\\)|\u001B[ -/]*[0-Z\\\\^-~]")
  }
}
