package com.norrovel.android.watch

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.sin

/**
 * A tone of frames × 20 ms at 16 kHz as the Zepp watch records it: Opus packets, each behind an
 * 8-byte header whose first 4 bytes are the big-endian packet length.
 */
fun zeppOpus(frames: Int): ByteArray {
  val encoder = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
  val out = ByteArrayOutputStream()
  repeat(frames) { frame ->
    val pcm = ShortArray(320) { (sin((frame * 320 + it) * 0.15) * 8000).toInt().toShort() }
    val packet = ByteArray(1_000)
    val length = encoder.encode(pcm, 0, 320, packet, 0, packet.size)
    out.write(ByteBuffer.allocate(8).putInt(length).array())
    out.write(packet, 0, length)
  }
  return out.toByteArray()
}
