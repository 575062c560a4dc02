/*
 * Decodes a MessagePack map into a WatchAction, accepting only version 1 and rejecting absent or
 * oversized fields.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.MessagePackCodec
import java.io.IOException

data class WatchAction(
    val action: String,
    val hostId: String = "",
    val sessionId: String = ""
) {
    companion object {
        @Throws(IOException::class)
        fun decode(bytes: ByteArray): WatchAction {
            val root = MessagePackCodec.unpackMap(bytes)
            require((root["version"] as? Number)?.toInt() == 1)
            // A missing or non-string action throws IllegalStateException from error, while
            // version and length failures throw IllegalArgumentException from require.
            val action = root["action"] as? String ?: error("missing watch action")
            require(action.length in 1..64)
            // Absent or non-string host and session ids fall back to empty strings.
            val hostId = root["hostId"] as? String ?: ""
            require(hostId.length <= 256)
            val sessionId = root["sessionId"] as? String ?: ""
            require(sessionId.length <= 512)
            return WatchAction(action, hostId, sessionId)
        }
    }
}
