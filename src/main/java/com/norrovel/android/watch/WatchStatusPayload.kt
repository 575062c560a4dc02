/*
 * Parses a watch status message that must be exactly one byte, read unsigned, so 0xFF becomes 255
 * and is rejected as above 100.
 */
package com.norrovel.android.watch

/** Watch status payload: a single battery level byte. */
data class WatchStatusPayload(val batteryLevel: Int) {
    companion object {
        fun decode(payload: ByteArray): WatchStatusPayload {
            require(payload.size == 1) { "watch status must contain only battery level" }
            val level = payload[0].toInt() and 0xFF
            require(level in 0..100) { "watch battery level is out of range" }
            return WatchStatusPayload(level)
        }
    }
}
