/*
 * Holds one day's watch values and packs them into a versioned MessagePack map, truncating the
 * text fields and clamping the numbers before encoding.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.MessagePackCodec
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class WatchDailySnapshot(
    val temperatureDeciC: Int,
    val weather: String,
    val agendaTitle: String,
    val agendaAt: Long,
    val doNotDisturb: Boolean,
) {
    /**
     * linkedMapOf hands packMap the keys in insertion order; for example, a temperatureDeciC of
     * 250 encodes as 1250, and -1500 encodes as 0.
     */
    fun encode(): ByteArray = MessagePackCodec.packMap(
        linkedMapOf(
            "version" to 1,
            // Clamped to [-1000, 1000] and shifted so the encoded value is never negative
            "temperatureDeciC" to temperatureDeciC.coerceIn(-1000, 1000) + 1000,
            "weather" to weather.take(128),
            "agendaTitle" to agendaTitle.take(256),
            "agendaAt" to agendaAt.coerceAtLeast(0),
            "doNotDisturb" to doNotDisturb,
        ),
    )
}
