/*
 * Models each decoded frame as a sealed subtype, so a when over IncomingFrame must cover control,
 * PTY output, PTY input and resize.
 */
package com.norrovel.android.protocol

/** One decoded frame, by FrameCodec type byte. */
sealed class IncomingFrame {
  data class Control(val message: ControlMessage) : IncomingFrame()

  class PtyOutput(val sid: Int, val payload: ByteArray) : IncomingFrame()

  class PtyInput(val sid: Int, val payload: ByteArray) : IncomingFrame()

  data class Resize(val sid: Int, val cols: Int, val rows: Int) : IncomingFrame()
}
