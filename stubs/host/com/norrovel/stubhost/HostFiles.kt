package com.norrovel.stubhost

import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.SessionFileProtocol
import java.io.File
import java.io.RandomAccessFile

/**
 * The files part: session_file_read reads a real file in chunks of at most 128 KiB. The path is
 * taken inside the session's working directory, or inside root for the "@global" session; the
 * version is the file's modification time and size, so it changes when the file changes.
 */
fun StandInHost.installFiles() {
  on(SessionFileProtocol.READ, this::readFile)
}

fun StandInHost.readFile(connection: Connection, message: ControlMessage) {
  val sessionId = message.string("sessionId")
  val reply = try {
    val directory = if (sessionId == SessionFileProtocol.GLOBAL_SESSION) {
      root
    } else {
      File(sessions[sessionId]?.workspace ?: error("No session $sessionId"))
    }.canonicalFile
    val requested = message.string("path") ?: error("Missing path")
    val file = File(requested).let { if (it.isAbsolute) it else File(directory, requested) }.canonicalFile
    check(file.toPath().startsWith(directory.toPath())) { "Path outside the session's directory: $requested" }
    check(file.isFile) { "No such file: $requested" }
    val offset = (message.fields["offset"] as? Number)?.toLong() ?: 0L
    RandomAccessFile(file, "r").use { input ->
      val size = input.length()
      check(offset in 0..size) { "Offset $offset is past the end of $requested" }
      val data = ByteArray(minOf(SessionFileProtocol.MAX_CHUNK_BYTES.toLong(), size - offset).toInt())
      input.seek(offset)
      input.readFully(data)
      mapOf(
        "size" to size,
        "offset" to offset,
        "version" to "${file.lastModified()}-$size",
        "data" to data,
        "eof" to (offset + data.size >= size),
      )
    }
  } catch (error: Exception) {
    mapOf("error" to (error.message ?: error.toString()))
  }
  connection.send(
    mapOf("t" to SessionFileProtocol.RESULT, "requestId" to message.string("requestId"), "sessionId" to sessionId) + reply,
  )
}
