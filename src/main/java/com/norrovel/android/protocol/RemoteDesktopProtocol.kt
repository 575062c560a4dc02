/*
 * Holds string constants that name the desktop message types, plus a size limit for base64-encoded
 * packets.
 */
package com.norrovel.android.protocol

object RemoteDesktopProtocol {
  const val OPEN = "desktop_open"
  const val READY = "desktop_ready"
  const val SUBSCRIBE = "desktop_subscribe"
  const val DATA = "desktop_data"
  const val ATTENTION = "desktop_attention"
  const val CLOSED = "desktop_closed"
  const val MAX_PACKET_BASE64 = 87_408
}
