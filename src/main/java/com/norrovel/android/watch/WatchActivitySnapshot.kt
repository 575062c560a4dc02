/*
 * Holds one watch activity reading that is checked when it is built, and packs it into a version 2
 * MessagePack map. The keys go into a linked map, so they keep the order written here.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.MessagePackCodec

data class WatchActivitySnapshot(
    val active: Boolean,
    val paused: Boolean,
    val elapsedSeconds: Long,
    val speedCentiKph: Int,
    val distanceMeters: Int,
    val elevationDecimeters: Int,
    val gpsAccuracyDecimeters: Int,
    val heartRate: Int = 0,
    val cadence: Int = 0,
    val label: String = ""
) {
    init {
        require(elapsedSeconds >= 0L && speedCentiKph in 0..20_000)
        // Elevation is bounded to ±100 000, so the shifted value sent by encode stays within
        // 0..200 000; for example, -500 becomes 99 500.
        require(distanceMeters >= 0 && elevationDecimeters in -100_000..100_000 && gpsAccuracyDecimeters >= 0)
        // Heart rate and cadence default to 0, which passes these checks when no value is given.
        require(heartRate in 0..300 && cadence in 0..300 && label.length <= 128)
    }

    // Elevation is shifted by 100 000 so the encoded value is never negative.
    fun encode(): ByteArray = MessagePackCodec.packMap(
        linkedMapOf(
            "version" to 2,
            "active" to active,
            "paused" to paused,
            "elapsedSeconds" to elapsedSeconds,
            "speedCentiKph" to speedCentiKph,
            "distanceMeters" to distanceMeters,
            "elevationDecimeters" to elevationDecimeters + 100_000,
            "gpsAccuracyDecimeters" to gpsAccuracyDecimeters,
            "heartRate" to heartRate,
            "cadence" to cadence,
            "label" to label
        )
    )
}
