/*
 * Maps wire strings to watch actions after lowercasing them with Locale.US, so "STOP" matches too.
 * Unknown values give null.
 */
package com.norrovel.android.watch

import java.util.Locale

enum class ZeppWatchAction(val wireName: String) {
    SUMMARIZE("summarize"),
    RETRY("retry"),
    CONTINUE("continue"),
    STOP("stop"),
    SNOOZE("snooze");

    companion object {
        fun fromWireName(value: String): ZeppWatchAction? =
            entries.firstOrNull { it.wireName == value.lowercase(Locale.US) }
    }
}
