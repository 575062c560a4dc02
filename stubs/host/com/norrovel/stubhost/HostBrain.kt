package com.norrovel.stubhost

import com.norrovel.android.protocol.ControlMessage
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The brain part: a plain stand-in for the host's assistant, which answers from what it receives
 * and from the host's real sessions. It keeps conversations (messages, tasks, tool results,
 * deliverables and execution events); one is current, the others with messages are its history.
 *
 * brain_send {requestId, text, workflow, modelTier, imageAttachment?, sourceSessionId?} is
 * answered with brain_accepted and runs one fork, told to every client as brain_execution_event:
 * - a prompt that asks to run a command ("run <command>", or "run `<command>`") dispatches a task
 *   that starts the command as a session, with a preview deliverable on it; the fork ends when
 *   the session ends, with the reply "<requestId>-brain" on its exit code and last output line;
 * - any other prompt calls agent_list (a tool result listing the real sessions) and is answered
 *   with what it received (text, image count, source session) and the sessions and their states.
 * Each https URL in the prompt is a link deliverable. The end goes to every client as
 * brain_text_result. brain_cancel kills a dispatched session and cancels its fork; brain_new,
 * brain_restore {conversationId} and brain_clear change the kept conversations and answer with a
 * snapshot. A request id seen before is accepted again and not run twice.
 */
internal class HostBrain(private val host: StandInHost) {
  class Conversation(val id: String, val createdAt: Long) {
    val messages = mutableListOf<Map<String, Any?>>()
    val tasks = mutableListOf<MutableMap<String, Any?>>()
    val toolResults = mutableListOf<Map<String, Any?>>()
    val deliverables = mutableListOf<Map<String, Any?>>()
    val executionEvents = mutableListOf<Map<String, Any?>>()
    var updatedAt = createdAt

    val title: String
      get() = (messages.firstOrNull { it["role"] == "user" }?.get("text") as? String)?.take(80) ?: "Conversation"
  }

  /** A dispatched request whose session still runs. */
  private class Run(
    val request: Request,
    val conversation: Conversation,
    val task: MutableMap<String, Any?>,
    val session: Session,
    val callId: String,
  )

  private class Request(
    val requestId: String,
    val text: String,
    val workflow: String,
    val model: String,
    val images: Int,
    val sourceSessionId: String?,
    val forkId: String = "fork-" + UUID.randomUUID().toString().take(8),
  )

  private var clock = 0L
  private val requests = mutableSetOf<String>()
  private val runs = ConcurrentHashMap<String, Run>()

  /** Every kept conversation by id, in creation order. */
  val conversations = LinkedHashMap<String, Conversation>()
  var current: Conversation = Conversation("conversation-" + UUID.randomUUID().toString().take(8), now())
    private set

  init {
    conversations[current.id] = current
  }

  /** Milliseconds that never repeat, so the items a request adds keep their order. */
  @Synchronized fun now(): Long = maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }

  @Synchronized fun snapshot(): Map<String, Any?> = mapOf(
    "t" to "brain_snapshot_result",
    "workflows" to listOf("standard", "silent"),
    "messages" to current.messages.toList(),
    "tasks" to current.tasks.map { it.toMap() },
    "toolResults" to current.toolResults.toList(),
    "deliverables" to current.deliverables.toList(),
    "executionEvents" to current.executionEvents.toList(),
    "history" to conversations.values.filter { it !== current && it.messages.isNotEmpty() }.map {
      mapOf("id" to it.id, "title" to it.title, "createdAt" to it.createdAt, "updatedAt" to it.updatedAt, "messageCount" to it.messages.size)
    },
    "toolCatalog" to TOOL_CATALOG,
    "voiceLearning" to 2,
  )

  fun send(connection: Connection, message: ControlMessage) {
    val requestId = requireNotNull(message.string("requestId")) { "brain_send needs a requestId" }
    val text = message.string("text")?.trim().orEmpty()
    require(text.isNotEmpty()) { "brain_send needs text" }
    val fresh = synchronized(this) { requests.add(requestId) }
    connection.send("t" to "brain_accepted", "requestId" to requestId)
    if (!fresh) return
    val attachment = message.fields["imageAttachment"] as? Map<*, *>
    val request = Request(
      requestId = requestId,
      text = text,
      workflow = message.string("workflow") ?: "standard",
      model = "stand-in-" + (message.string("modelTier") ?: "advanced"),
      images = (attachment?.get("assets") as? List<*>)?.size ?: 0,
      sourceSessionId = message.string("sourceSessionId"),
    )
    val conversation = synchronized(this) { current }
    add(conversation) { it.messages += message("$requestId-user", "user", text) }
    event(conversation, request, "fork_started")
    for (url in URL.findAll(text).map { it.value }.distinct()) {
      val title = url.removePrefix("https://").substringBefore('/')
      add(conversation) { it.deliverables += deliverable(request, "link", title, url = url) }
    }
    val command = commandIn(text)
    if (command == null) answer(conversation, request) else dispatch(conversation, request, command)
  }

  /** Answers from the request and the host's sessions, through an agent_list call. */
  private fun answer(conversation: Conversation, request: Request) {
    val callId = "call-" + UUID.randomUUID().toString().take(8)
    event(conversation, request, "tool_started", callId, "agent_list", "Listing the host's sessions")
    val sessions = host.sessions.values.sortedBy { it.createdAt }
    add(conversation) {
      it.toolResults += mapOf(
        "id" to "result-$callId",
        "requestId" to request.requestId,
        "callId" to callId,
        "toolName" to "agent_list",
        "createdAt" to now(),
        "view" to agentListView(),
      )
    }
    event(conversation, request, "tool_completed", callId, "agent_list", "${sessions.size} session(s)")
    val received = buildString {
      append("Received \"${request.text}\" with ${request.images} image(s)")
      request.sourceSessionId?.let { append(" from session $it") }
      append(". ${host.settings.hostName} has ${sessions.size} session(s)")
      append(sessions.joinToString("; ", prefix = if (sessions.isEmpty()) "." else ": ", postfix = if (sessions.isEmpty()) "" else ".") {
        "${it.sessionId} (${it.command}) ${state(it)}"
      })
    }
    finish(conversation, request, received, null)
  }

  /** Starts command as a session under a dispatched task; the session's end finishes the fork. */
  private fun dispatch(conversation: Conversation, request: Request, command: String) {
    val callId = "call-" + UUID.randomUUID().toString().take(8)
    event(conversation, request, "tool_started", callId, "run_command", "Starting `$command`")
    // The whole line runs as a shell runs it, not only its first command.
    val session = host.startSession("shell", command = "/bin/sh -c '${command.replace("'", "'\\''")}'")
    val task = mutableMapOf<String, Any?>(
      "taskId" to "task-" + UUID.randomUUID().toString().take(8),
      "requestId" to request.requestId,
      "text" to command,
      "agent" to "shell",
      "status" to "dispatched",
      "createdAt" to now(),
      "updatedAt" to now(),
      "sessionId" to session.sessionId,
    )
    add(conversation) {
      it.tasks += task
      it.deliverables += deliverable(request, "preview", command, sessionId = session.sessionId, path = session.workspace)
    }
    val run = Run(request, conversation, task, session, callId)
    runs[request.requestId] = run
    session.exitListeners += { code -> ended(run, code) }
    // A command that ended before the listener was added.
    session.exitCode?.let { ended(run, it) }
  }

  private fun ended(run: Run, exitCode: Int) {
    if (runs.remove(run.request.requestId) == null) return
    val ok = exitCode == 0
    val summary = "`${run.task["text"]}` exited with $exitCode"
    add(run.conversation) {
      run.task["status"] = if (ok) "completed" else "failed"
      run.task["updatedAt"] = now()
      if (!ok) run.task["error"] = summary
    }
    event(run.conversation, run.request, if (ok) "tool_completed" else "tool_failed", run.callId, "run_command", summary)
    val output = run.session.preview?.let { " Last output: $it" }.orEmpty()
    finish(run.conversation, run.request, "Ran `${run.task["text"]}` in session ${run.session.sessionId}: exit code $exitCode.$output", run.task["taskId"] as String)
  }

  /** The agent_list tool's result view: the host's first 8 sessions by start. */
  fun agentListView(): Map<String, Any?> {
    val items = host.sessions.values.sortedBy { it.createdAt }.take(8).map { session ->
      mapOf(
        "id" to session.sessionId,
        "title" to session.command,
        "subtitle" to session.workspace,
        "detail" to session.preview,
        "status" to state(session),
        "timestamp" to session.createdAt,
        "sessionId" to session.sessionId,
        "source" to if (session.herdr) "herdr" else "pty",
      )
    }
    return mapOf("kind" to "agent_list", "title" to "Sessions on ${host.settings.hostName}", "items" to items)
  }

  /** Kills the session of a dispatched request; false when the request runs nothing. */
  fun cancel(requestId: String?): Boolean {
    val run = runs.remove(requestId ?: return false) ?: return false
    run.session.kill()
    add(run.conversation) {
      run.task["status"] = "cancelled"
      run.task["updatedAt"] = now()
    }
    event(run.conversation, run.request, "fork_cancelled")
    host.broadcast(
      "t" to "brain_text_result",
      "requestId" to requestId,
      "status" to "cancelled",
      "text" to "Cancelled `${run.task["text"]}` in session ${run.session.sessionId}",
    )
    return true
  }

  /** Starts a new current conversation; the previous one stays in the history if it has messages. */
  @Synchronized fun newConversation() {
    if (current.messages.isEmpty()) conversations.remove(current.id)
    current = Conversation("conversation-" + UUID.randomUUID().toString().take(8), now())
    conversations[current.id] = current
  }

  @Synchronized fun restore(conversationId: String?) {
    val conversation = requireNotNull(conversations[conversationId]) { "No conversation $conversationId" }
    if (conversation !== current && current.messages.isEmpty()) conversations.remove(current.id)
    current = conversation
  }

  @Synchronized fun clear() {
    current.apply {
      messages.clear()
      tasks.clear()
      toolResults.clear()
      deliverables.clear()
      executionEvents.clear()
      updatedAt = now()
    }
  }

  private fun finish(conversation: Conversation, request: Request, reply: String, taskId: String?) {
    add(conversation) { it.messages += message("${request.requestId}-brain", "brain", reply, taskId) }
    event(conversation, request, "fork_completed")
    host.broadcast("t" to "brain_text_result", "requestId" to request.requestId, "status" to "completed", "text" to reply)
  }

  private fun event(
    conversation: Conversation,
    request: Request,
    phase: String,
    callId: String? = null,
    toolName: String? = null,
    summary: String? = null,
  ) {
    val event = mapOf(
      "eventId" to "event-" + UUID.randomUUID().toString().take(8),
      "forkId" to request.forkId,
      "requestId" to request.requestId,
      "phase" to phase,
      "createdAt" to now(),
      "model" to request.model,
      "callId" to callId,
      "toolName" to toolName,
      "summary" to summary,
      "workflow" to request.workflow,
    )
    add(conversation) { it.executionEvents += event }
    host.broadcast("t" to "brain_execution_event", "event" to event)
  }

  private fun add(conversation: Conversation, change: (Conversation) -> Unit) {
    synchronized(this) {
      change(conversation)
      conversation.updatedAt = now()
    }
  }

  private fun message(id: String, role: String, text: String, taskId: String? = null) =
    mapOf("id" to id, "role" to role, "text" to text, "createdAt" to now(), "taskId" to taskId)

  private fun deliverable(request: Request, kind: String, title: String, sessionId: String? = null, url: String? = null, path: String? = null) =
    mapOf(
      "id" to "deliverable-" + UUID.randomUUID().toString().take(8),
      "runId" to request.forkId,
      "kind" to kind,
      "title" to title,
      "createdAt" to now(),
      "sessionId" to sessionId,
      "url" to url,
      "path" to path,
    )

  private fun state(session: Session): String = when {
    session.exitCode != null -> if (session.exitCode == 0) "done" else "failed"
    session.viewers > 0 -> "active"
    else -> "idle"
  }

  private companion object {
    val URL = Regex("https://[^\\s`\"'<>]+")
    val QUOTED_RUN = Regex("(?i)\\brun\\b[^`]*`([^`]+)`")
    val PLAIN_RUN = Regex("(?i)^(?:please\\s+)?run\\s+(.+)$")

    fun commandIn(text: String): String? =
      (QUOTED_RUN.find(text) ?: PLAIN_RUN.find(text))?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

    val TOOL_CATALOG = listOf(
      mapOf(
        "name" to "agent_list", "label" to "Sessions", "description" to "Lists the host's sessions and their states",
        "category" to "agent", "execution" to "direct", "approval" to "none",
      ),
      mapOf(
        "name" to "run_command", "label" to "Run a command", "description" to "Starts a command as a new session on the host",
        "category" to "agent", "execution" to "worker", "approval" to "none",
      ),
    )
  }
}

private val brains = ConcurrentHashMap<StandInHost, HostBrain>()

/** The host's brain state, for the other parts of the host (the voice part adds to it). */
internal val StandInHost.brain: HostBrain get() = brains.getOrPut(this) { HostBrain(this) }

fun StandInHost.installBrain() {
  on("brain_snapshot") { connection, _ -> connection.send(brain.snapshot()) }
  on("brain_send") { connection, message -> brain.send(connection, message) }
  on("brain_cancel") { connection, message ->
    connection.send("t" to "brain_cancel_result", "cancelled" to brain.cancel(message.string("requestId")))
  }
  on("brain_new") { connection, _ ->
    brain.newConversation()
    connection.send(brain.snapshot())
  }
  on("brain_restore") { connection, message ->
    brain.restore(message.string("conversationId"))
    connection.send(brain.snapshot())
  }
  on("brain_clear") { connection, _ ->
    brain.clear()
    connection.send(brain.snapshot())
  }
}
