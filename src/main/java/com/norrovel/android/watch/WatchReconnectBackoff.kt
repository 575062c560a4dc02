/*
 * Hands out successive reconnect delays from a table, repeating its last entry once exhausted;
 * reset returns to the first entry.
 */
package com.norrovel.android.watch

class WatchReconnectBackoff(
    private val delaysMillis: LongArray = longArrayOf(3_000, 10_000, 30_000, 60_000, 180_000, 300_000)
) {
    private var failures = 0

    fun nextDelayMillis(): Long {
        val delay = delaysMillis[failures.coerceAtMost(delaysMillis.lastIndex)]
        failures += 1
        return delay
    }

    fun reset() {
        failures = 0
    }
}
