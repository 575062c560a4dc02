/*
 * Checks FrameCodec against itself: control frames built from key-value pairs decode back into a
 * typed message, PTY and resize frames keep their session id and payload, and malformed input is
 * refused with an exception. The first byte of each frame here sets its kind, as the CONTROL,
 * PTY_OUT and unknown-type cases show.
 */
package com.norrovel.android.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric because msgpack-core looks for android.os.Build when it makes a packer.
@RunWith(RobolectricTestRunner::class)
class FrameCodecTest {
  @Test
  fun controlFrameRoundTripsEveryValueType() {
    // Covers zero, one, minus one and both ends of the signed byte range, so a payload whose bytes
    // change in transit would not compare equal.
    val audio = byteArrayOf(0, 1, -1, 127, -128)
    val frame = FrameCodec.control(
      "t" to "brain_voice_input_audio",
      "none" to null,
      "final" to true,
      "count" to 42,
      "revision" to 9_007_199_254_740_991L,
      "negative" to -5,
      "createdAt" to 1.5,
      "text" to "héllo 发送",
      "data" to audio,
      "names" to listOf("shell", "codex"),
      "features" to listOf(0.25, -1.0),
      "fields" to linkedMapOf("nested" to mapOf("deep" to listOf(1, "two", false)), "empty" to emptyMap<String, Any?>()),
    )
    assertEquals(FrameCodec.CONTROL, frame[0].toInt())

    // The cast fails, and so does the test, if decode returns any other IncomingFrame kind.
    val message = (FrameCodec.decode(frame) as IncomingFrame.Control).message
    val fields = message.fields
    assertEquals("brain_voice_input_audio", message.type)
    // containsKey tells a key kept with a null value from a missing key; assertNull alone would
    // pass for both.
    assertTrue(fields.containsKey("none"))
    assertNull(fields["none"])
    assertEquals(true, message.boolean("final"))
    assertEquals(42, message.int("count"))
    assertEquals(9_007_199_254_740_991L, (fields["revision"] as Number).toLong())
    assertEquals(-5, message.int("negative"))
    assertEquals(1.5, (fields["createdAt"] as Number).toDouble(), 0.0)
    assertEquals("héllo 发送", message.string("text"))
    // Binary payloads must come back as bin, not as a string.
    assertArrayEquals(audio, message.bytes("data"))
    assertEquals(listOf("shell", "codex"), message.stringList("names"))
    assertEquals(listOf(0.25, -1.0), fields["features"])
    val nested = fields["fields"] as Map<*, *>
    assertEquals(mapOf("deep" to listOf(1, "two", false)), nested["nested"])
    assertEquals(emptyMap<String, Any?>(), nested["empty"])
  }

  @Test
  fun ptyAndResizeFramesRoundTrip() {
    // A PTY frame is the type byte, a two-byte session id with the high byte first (0x12 then 0x34
    // gives 0x1234), then the raw payload.
    val output = byteArrayOf(FrameCodec.PTY_OUT.toByte(), 0x12, 0x34, 'o'.code.toByte(), 'k'.code.toByte())
    val decoded = FrameCodec.decode(output) as IncomingFrame.PtyOutput
    assertEquals(0x1234, decoded.sid)
    assertArrayEquals("ok".toByteArray(), decoded.payload)

    val input = FrameCodec.decode(FrameCodec.ptyInput(0xffff, byteArrayOf(13))) as IncomingFrame.PtyInput
    assertEquals(0xffff, input.sid)
    assertArrayEquals(byteArrayOf(13), input.payload)

    assertEquals(IncomingFrame.Resize(sid = 7, cols = 0xffff, rows = 24), FrameCodec.decode(FrameCodec.resize(7, 0xffff, 24)))
  }

  @Test
  fun decodeRejectsMalformedFrames() {
    // The two resize cases show that a resize frame must have an exact length: one byte fewer or
    // one byte more is refused.
    val malformed = mapOf(
      "empty" to byteArrayOf(),
      "control without t" to byteArrayOf(FrameCodec.CONTROL.toByte()) + MessagePackCodec.packMap(mapOf("sid" to 1)),
      "control with non-string t" to byteArrayOf(FrameCodec.CONTROL.toByte()) + MessagePackCodec.packMap(mapOf("t" to 1)),
      "short PTY frame" to byteArrayOf(FrameCodec.PTY_OUT.toByte(), 0),
      "short resize" to FrameCodec.resize(1, 80, 24).copyOf(6),
      "long resize" to FrameCodec.resize(1, 80, 24) + 0.toByte(),
      "unknown type" to byteArrayOf(4, 0, 0),
    )
    // Only IllegalArgumentException and IllegalStateException count as a rejection; any other
    // exception escapes the loop and fails the test.
    for ((name, frame) in malformed) {
      try {
        FrameCodec.decode(frame)
        fail("$name was accepted")
      } catch (expected: IllegalArgumentException) {
      } catch (expected: IllegalStateException) {
      }
    }
  }
}
