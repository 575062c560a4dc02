/*
 * Packs a navigation cue as a versioned MessagePack map for the watch.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.MessagePackCodec

data class WatchNavigationCue(
    val distanceMeters: Int,
    val instruction: String,
    val kind: String = "navigation",
) {
    /**
     * A negative distance is sent as 0, the instruction is cut to 256 characters and the kind is
     * cut to 32.
     */
    fun encode(): ByteArray = MessagePackCodec.packMap(
        linkedMapOf(
            "version" to WatchLinkCodec.VERSION,
            "distanceMeters" to distanceMeters.coerceAtLeast(0),
            "instruction" to instruction.take(256),
            "kind" to kind.take(32),
        ),
    )
}
