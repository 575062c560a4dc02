package com.norrovel.stubhost

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * One session the stand-in host really runs: the agent's command in root on a pseudo-terminal
 * (util-linux `script`), whose output goes to outputListeners and, as PTY_OUT frames, to every
 * attached client. SessionInfo's fields are read off the process.
 *
 * A "shell" session is a plain pty session and leaves the list when its process ends. A session
 * of another agent is a herdr session (source "herdr", id "herdr:..."): status "working" while
 * its process runs, then "done" (exit code 0) or "failed" with completedAt, and it stays listed
 * until it is killed.
 */
class Session internal constructor(
  val host: StandInHost,
  val agent: String,
  val command: String,
  val sid: Int,
  cols: Int,
  rows: Int,
) {
  val herdr: Boolean = agent != "shell"
  val sessionId: String = (if (herdr) "herdr:" else "") + UUID.randomUUID().toString().take(8)
  @Volatile var cols = cols
    private set
  @Volatile var rows = rows
    private set

  /** Each chunk of output, on the session's reader thread. */
  val outputListeners = CopyOnWriteArrayList<(ByteArray) -> Unit>()
  /** Told the exit code once the process has ended. */
  val exitListeners = CopyOnWriteArrayList<(Int) -> Unit>()
  @Volatile var exitCode: Int? = null
    private set
  @Volatile var completedAt: Long? = null
    private set
  @Volatile internal var killed = false

  private val process: Process = ProcessBuilder(
    "script", "-qfec", "stty cols $cols rows $rows 2>/dev/null; exec $command", "/dev/null",
  )
    .directory(host.root)
    .redirectErrorStream(true)
    .apply { environment()["TERM"] = "xterm-256color" }
    .start()
  val createdAt: Long = process.toHandle().info().startInstant().map { it.toEpochMilli() }
    .orElse(System.currentTimeMillis())
  private val recent = ByteArrayOutputStream()

  val viewers: Int get() = host.connections.count { this in it.attached }

  /** The command's own process under `script`, once it has started. */
  private val commandProcess: ProcessHandle?
    get() = process.toHandle().children().findFirst().orElse(null)
  val commandPid: Long? get() = commandProcess?.pid()

  /** The command's current directory (it follows a shell's cd). */
  val workspace: String
    get() = commandProcess
      ?.let { runCatching { Files.readSymbolicLink(Path.of("/proc/${it.pid()}/cwd")).toString() }.getOrNull() }
      ?: host.root.absolutePath

  internal fun begin() {
    thread(isDaemon = true, name = "session-$sessionId") {
      val buffer = ByteArray(8192)
      process.inputStream.use { input ->
        while (true) {
          val count = input.read(buffer)
          if (count < 0) break
          val chunk = buffer.copyOf(count)
          // Under the session's lock, so a client attaching under it misses and repeats nothing.
          synchronized(this) {
            record(chunk)
            outputListeners.forEach { it(chunk) }
            val frame = ptyOutput(chunk)
            host.connections.filter { this in it.attached && this !in it.mobile }.forEach { it.sendFrame(frame) }
          }
        }
      }
      val code = process.waitFor()
      completedAt = System.currentTimeMillis()
      exitCode = code
      exitListeners.forEach { it(code) }
      host.ended(this, code)
    }
  }

  /** Types into the terminal. */
  fun write(bytes: ByteArray) {
    try {
      synchronized(process) {
        process.outputStream.write(bytes)
        process.outputStream.flush()
      }
    } catch (_: IOException) {
      // The process has ended; its exit is reported by the reader.
    }
  }

  /** Sets the terminal's size; the kernel signals the command (SIGWINCH). */
  fun resize(cols: Int, rows: Int) {
    this.cols = cols
    this.rows = rows
    val pid = commandPid ?: return
    runCatching {
      val tty = Files.readSymbolicLink(Path.of("/proc/$pid/fd/0")).toString()
      ProcessBuilder("stty", "-F", tty, "cols", "$cols", "rows", "$rows").start().waitFor()
    }
    host.sessionsChanged()
  }

  fun kill() {
    killed = true
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }

  /** The latest output: the last 64 KiB at least. */
  fun recentOutput(): ByteArray = synchronized(recent) { recent.toByteArray() }

  /** The last line of output that shows text, without terminal escapes. */
  val preview: String?
    get() {
      val output = recentOutput()
      val text = String(output, (output.size - 4096).coerceAtLeast(0), output.size.coerceAtMost(4096))
      return text.replace(ESCAPES, "").split('\n', '\r')
        .map { line -> line.filter { it >= ' ' }.trim() }
        .lastOrNull { it.isNotEmpty() }
    }

  fun info(): Map<String, Any?> = mapOf(
    "sessionId" to sessionId,
    "command" to command,
    "cols" to cols,
    "rows" to rows,
    "createdAt" to createdAt,
    "viewers" to viewers,
    "source" to if (herdr) "herdr" else "pty",
    "workspace" to workspace,
    "agent" to agent,
    "status" to if (!herdr) null else when (exitCode) {
      null -> "working"
      0 -> "done"
      else -> "failed"
    },
    "completedAt" to completedAt.takeIf { herdr },
    "preview" to preview,
  )

  /** A PTY_OUT frame: type 1, the sid as a big-endian u16, then the bytes. */
  fun ptyOutput(data: ByteArray): ByteArray =
    byteArrayOf(1, (sid ushr 8).toByte(), sid.toByte()) + data

  private fun record(chunk: ByteArray) {
    synchronized(recent) {
      recent.write(chunk)
      if (recent.size() > 2 * RECENT_LIMIT) {
        val kept = recent.toByteArray().let { it.copyOfRange(it.size - RECENT_LIMIT, it.size) }
        recent.reset()
        recent.write(kept)
      }
    }
  }

  private companion object {
    const val RECENT_LIMIT = 64 * 1024
    val ESCAPES = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(\u0007|\u001B\\\\)|\u001B[@-Z\\\\-_]")
  }
}
