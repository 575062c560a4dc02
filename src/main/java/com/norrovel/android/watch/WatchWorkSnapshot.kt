/*
 * Packs one work item into a versioned MessagePack map, capping each string's length and clamping
 * priority and timestamp before encoding.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.MessagePackCodec

internal data class WatchWorkSnapshot(
    val hostId: String,
    val sessionId: String,
    val title: String,
    val summary: String,
    val status: String,
    val priority: Int,
    val updatedAt: Long
) {
    /**
     * linkedMapOf keeps keys in the listed order; for example, priority 9 is sent as 5 and
     * updatedAt -1 as 0.
     */
    fun encode(): ByteArray =
        MessagePackCodec.packMap(
            linkedMapOf(
                "version" to 1,
                "hostId" to hostId.take(256),
                "sessionId" to sessionId.take(512),
                "title" to title.take(256),
                "summary" to summary.take(1024),
                "status" to status.take(64),
                "priority" to priority.coerceIn(0, 5),
                "updatedAt" to updatedAt.coerceAtLeast(0L)
            )
        )
}
