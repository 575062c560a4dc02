/*
 * Reads step and active-minute counts from a MessagePack map sent by the watch.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.MessagePackCodec

data class WatchMotionStatus(val steps: Long, val activeMinutes: Long) {
    companion object {
        fun decode(bytes: ByteArray): WatchMotionStatus {
            val map = MessagePackCodec.unpackMap(bytes)
            // The map's version must equal the link protocol version. A missing count throws
            // IllegalStateException, and a negative count throws IllegalArgumentException.
            require((map["version"] as? Number)?.toInt() == WatchLinkCodec.VERSION)
            return WatchMotionStatus(
                steps = (map["steps"] as? Number)?.toLong()
                    ?: error("missing steps"),
                activeMinutes = (map["activeMinutes"] as? Number)?.toLong()
                    ?: error("missing active minutes"),
            ).also { status ->
                require(status.steps >= 0 && status.activeMinutes >= 0)
            }
        }
    }
}
