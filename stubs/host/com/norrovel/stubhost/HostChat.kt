package com.norrovel.stubhost

import com.norrovel.android.protocol.AgentChatProtocol
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The agent chat part. The host's agent sessions (a command from its settings, not "shell") are
 * its herdr sessions, and each one's conversation is the session itself (conversationId =
 * sessionId). The transcript is built from what was sent to the session through the chat (user
 * messages) and what it printed, one assistant message per line with terminal escapes removed.
 *
 * agent_chat_subscribe answers agent_chat_snapshot with the last page of the transcript; new
 * messages go to each subscriber as agent_chat_append, under the subscription's generation.
 * agent_chat_send types the text and Enter into the session (echo off, since the transcript
 * already holds it) and answers agent_chat_delivery accepted, delivered, then observed with the
 * message's id once it is in the transcript; agent_chat_key types the key's bytes and answers
 * agent_chat_key_result; agent_chat_earlier pages back by cursor (the index of the first message
 * the client holds). A session that is not an agent's gets a snapshot without history.
 */
fun StandInHost.installChat() {
  val transcripts = ConcurrentHashMap<String, Transcript>()
  onSessionStart { session ->
    if (session.herdr) transcripts[session.sessionId] = Transcript(this, session)
  }
  on(AgentChatProtocol.SUBSCRIBE) { connection, message ->
    val id = message.string("conversationId").orEmpty()
    val generation = message.int(AgentChatProtocol.GENERATION) ?: 0
    val transcript = transcripts[id]?.takeIf { sessions[id] != null }
    if (transcript == null) {
      val session = sessions[id]
      connection.send(
        "t" to AgentChatProtocol.SNAPSHOT,
        "conversationId" to id,
        "generation" to generation,
        "requestId" to message.string("requestId"),
        "capabilities" to mapOf("history" to false, "send" to false, "terminal" to (session != null)),
        "error" to if (session == null) "No session $id" else "Not an agent session",
        "messages" to emptyList<Any>(),
      )
      return@on
    }
    transcript.subscribe(connection, generation, message.string("requestId"))
  }
  on(AgentChatProtocol.UNSUBSCRIBE) { connection, message ->
    connection.chats().remove(message.string("conversationId").orEmpty())
  }
  on(AgentChatProtocol.SEND) { connection, message ->
    val id = message.string("conversationId").orEmpty()
    val reply = mapOf(
      "t" to AgentChatProtocol.DELIVERY,
      "requestId" to message.string("requestId"),
      "conversationId" to id,
      "generation" to connection.chats()[id],
    )
    val transcript = transcripts[id]
    if (transcript == null || !transcript.running) {
      connection.send(reply + mapOf("state" to "failed", "error" to "The session has ended", "at" to now()))
      return@on
    }
    connection.send(reply + mapOf("state" to "accepted", "at" to now()))
    val messageId = transcript.send(message.string("text").orEmpty())
    connection.send(reply + mapOf("state" to "delivered", "at" to now()))
    connection.send(reply + mapOf("state" to "observed", "messageId" to messageId, "at" to now()))
  }
  on(AgentChatProtocol.KEY) { connection, message ->
    val id = message.string("conversationId").orEmpty()
    val key = message.string("key").orEmpty()
    val bytes = keyBytes(key)
    val session = transcripts[id]?.takeIf { it.running }?.session
    val error = when {
      bytes == null -> "Unknown key: $key"
      session == null -> "The session has ended"
      else -> null.also { session.write(bytes) }
    }
    connection.send(
      "t" to AgentChatProtocol.KEY_RESULT,
      "requestId" to message.string("requestId"),
      "conversationId" to id,
      "generation" to message.int(AgentChatProtocol.GENERATION),
      "ok" to (error == null),
      "error" to error,
    )
  }
  on(AgentChatProtocol.EARLIER) { connection, message ->
    val id = message.string("conversationId").orEmpty()
    val reply = mapOf(
      "t" to AgentChatProtocol.EARLIER_RESULT,
      "requestId" to message.string("requestId"),
      "conversationId" to id,
      "generation" to message.int(AgentChatProtocol.GENERATION),
    )
    val transcript = transcripts[id]
    val cursor = (message.fields["cursor"] as? Number)?.toInt()
    if (transcript == null || cursor == null) {
      connection.send(reply + mapOf("error" to "No history for $id"))
    } else {
      connection.send(reply + transcript.page(cursor))
    }
  }
}

/** The generation of each conversation this client subscribed to, by conversation id. */
@Suppress("UNCHECKED_CAST")
private fun Connection.chats(): MutableMap<String, Int> =
  state.getOrPut("chat") { ConcurrentHashMap<String, Int>() } as MutableMap<String, Int>

private fun now() = System.currentTimeMillis()

/** The bytes a terminal sends for each chat key; ctrl-x and alt-x for the letters a to z. */
private fun keyBytes(key: String): ByteArray? {
  val named = mapOf(
    "escape" to "\u001b", "tab" to "\t", "enter" to "\r", "ctrl-c" to "\u0003",
    "up" to "\u001b[A", "down" to "\u001b[B", "right" to "\u001b[C", "left" to "\u001b[D",
    "home" to "\u001b[H", "end" to "\u001b[F",
  )
  named[key]?.let { return it.toByteArray() }
  val letter = key.substringAfter('-', "").singleOrNull()?.takeIf { it in 'a'..'z' } ?: return null
  return when (key.substringBefore('-')) {
    "ctrl" -> byteArrayOf((letter.code and 0x1f).toByte())
    "alt" -> byteArrayOf(0x1b, letter.code.toByte())
    else -> null
  }
}

/** One herdr session's conversation; every change, and every send of it, is made under its lock. */
private class Transcript(val host: StandInHost, val session: Session) {
  private val messages = mutableListOf<Map<String, Any?>>()
  private val line = ByteArrayOutputStream()
  private var echoOff = false
  val running: Boolean get() = session.exitCode == null

  init {
    session.outputListeners += ::output
    session.exitListeners += { ended() }
  }

  fun subscribe(connection: Connection, generation: Int, requestId: String?) = synchronized(this) {
    connection.chats()[session.sessionId] = generation
    connection.send(
      mapOf(
        "t" to AgentChatProtocol.SNAPSHOT,
        "conversationId" to session.sessionId,
        "generation" to generation,
        "requestId" to requestId,
        "capabilities" to capabilities(),
      ) + page(messages.size),
    )
  }

  /** Types the text and Enter; returns the id of the user message it adds. */
  fun send(text: String): String = synchronized(this) {
    if (!echoOff) echoOff = stty("-echo")
    session.write((text + "\r").toByteArray())
    add("user", text)
  }

  /** Up to PAGE messages before cursor; cursor is then the index of the first of them. */
  fun page(cursor: Int): Map<String, Any?> = synchronized(this) {
    val end = cursor.coerceIn(0, messages.size)
    val start = (end - PAGE).coerceAtLeast(0)
    mapOf("messages" to messages.subList(start, end).toList(), "cursor" to start, "atHead" to (start == 0))
  }

  private fun output(chunk: ByteArray) = synchronized(this) {
    for (byte in chunk) {
      if (byte == '\n'.code.toByte()) flush() else line.write(byte.toInt())
    }
  }

  private fun ended() = synchronized(this) {
    flush()
    // Tells the subscribers that the chat can no longer send.
    publish(emptyList())
  }

  private fun flush() {
    val text = line.toString(Charsets.UTF_8).replace(ESCAPES, "").filter { it >= ' ' || it == '\t' }.trimEnd()
    line.reset()
    if (text.isNotBlank()) add("assistant", text)
  }

  private fun add(role: String, text: String): String {
    val id = "m${messages.size + 1}"
    val message = mapOf(
      "id" to id,
      "role" to role,
      "blocks" to listOf(mapOf("type" to "text", "text" to text)),
      "timestamp" to now(),
      "seq" to messages.size + 1,
    )
    messages += message
    publish(listOf(message))
    return id
  }

  private fun publish(added: List<Map<String, Any?>>) {
    host.connections.forEach { connection ->
      val generation = connection.chats()[session.sessionId] ?: return@forEach
      connection.send(
        "t" to AgentChatProtocol.APPEND,
        "conversationId" to session.sessionId,
        "generation" to generation,
        "capabilities" to capabilities(),
        "messages" to added,
      )
    }
  }

  private fun capabilities() = mapOf(
    "history" to true, "send" to running, "stop" to false, "attachments" to running,
    "approvals" to false, "questions" to false, "terminal" to true,
  )

  /** Runs stty on the session's terminal; true when it worked. */
  private fun stty(setting: String): Boolean {
    val pid = session.commandPid ?: return false
    return runCatching {
      val tty = Files.readSymbolicLink(Path.of("/proc/$pid/fd/0")).toString()
      ProcessBuilder("stty", "-F", tty, setting).start().waitFor() == 0
    }.getOrDefault(false)
  }

  companion object {
    const val PAGE = 50
    val ESCAPES = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(\u0007|\u001B\\\\)|\u001B[@-Z\\\\-_]")
  }
}
