/*
 * Encodes and decodes binary frames whose first byte is the frame type. Control frames carry a
 * MessagePack map, PTY frames carry a big-endian 16-bit session id followed by raw bytes, and
 * resize frames carry three big-endian shorts. decode mirrors the encoders, so bytes built by
 * ptyInput or resize decode back to the matching IncomingFrame.
 */
package com.norrovel.android.protocol

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object FrameCodec {
  const val CONTROL = 0
  const val PTY_OUT = 1
  const val PTY_IN = 2
  const val PTY_RESIZE = 3

  fun control(vararg fields: Pair<String, Any?>): ByteArray = control(mapOf(*fields))

  fun control(fields: Map<String, Any?>): ByteArray {
    return buildList {
      add(CONTROL.toByte())
      addAll(MessagePackCodec.packMap(fields).toList())
    }.toByteArray()
  }

  fun ptyInput(sid: Int, bytes: ByteArray): ByteArray {
    // The session id must fit the two header bytes.
    require(sid in 0..0xffff)
    return buildList {
      add(PTY_IN.toByte())
      // Session id is a big-endian unsigned short.
      add(((sid ushr 8) and 0xff).toByte())
      add((sid and 0xff).toByte())
      addAll(bytes.toList())
    }.toByteArray()
  }

  fun resize(sid: Int, cols: Int, rows: Int): ByteArray {
    require(sid in 0..0xffff)
    require(cols in 1..0xffff && rows in 1..0xffff)
    // Seven bytes means one type byte plus three shorts. toShort keeps the low 16 bits, so a 40000
    // column count is sent as its unsigned bit pattern and decode masks it back to 40000.
    return ByteBuffer.allocate(7)
      .order(ByteOrder.BIG_ENDIAN)
      .put(PTY_RESIZE.toByte())
      .putShort(sid.toShort())
      .putShort(cols.toShort())
      .putShort(rows.toShort())
      .array()
  }

  @Throws(IOException::class)
  fun decode(bytes: ByteArray): IncomingFrame {
    require(bytes.isNotEmpty()) { "empty norrovel frame" }
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
    val type = buffer.get().toInt() and 0xff
    return when (type) {
      CONTROL -> {
        // The MessagePack body starts after the type byte, and its t entry names the message.
        val fields = MessagePackCodec.unpackMap(bytes.copyOfRange(1, bytes.size))
        val messageType = fields["t"] as? String ?: error("control frame has no type")
        IncomingFrame.Control(ControlMessage(messageType, fields))
      }

      PTY_OUT, PTY_IN -> {
        require(buffer.remaining() >= 2) { "short PTY frame" }
        val sid = buffer.short.toInt() and 0xffff
        val payload = ByteArray(buffer.remaining()).also(buffer::get)
        if (type == PTY_OUT) {
          IncomingFrame.PtyOutput(sid, payload)
        } else {
          IncomingFrame.PtyInput(sid, payload)
        }
      }

      PTY_RESIZE -> {
        // Anything other than exactly six bytes after the type is rejected.
        require(buffer.remaining() == 6) { "bad resize frame" }
        IncomingFrame.Resize(
          sid = buffer.short.toInt() and 0xffff,
          cols = buffer.short.toInt() and 0xffff,
          rows = buffer.short.toInt() and 0xffff,
        )
      }

      else -> error("unknown frame type $type")
    }
  }
}
