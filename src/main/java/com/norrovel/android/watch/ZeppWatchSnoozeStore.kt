/*
 * Records a snooze end time for each session in private shared preferences. Expired entries are
 * removed lazily when they are checked.
 */
package com.norrovel.android.watch

import android.content.Context
import androidx.core.content.edit

object ZeppWatchSnoozeStore {
    private const val PREFERENCES = "norrovel_zepp_snoozes"

    fun snooze(
        context: Context,
        sessionId: String,
        until: Long,
    ) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit {
                // The key is the first 256 characters of the id. A negative end time is stored as
                // 0, which never snoozes.
                putLong(sessionId.take(256), until.coerceAtLeast(0))
            }
    }

    fun isSnoozed(
        context: Context,
        sessionId: String,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val key = sessionId.take(256)
        val until = preferences.getLong(key, 0)
        // An end time equal to now already counts as expired, so an end of 1000 checked at 1000
        // returns false.
        if (until <= now) {
            // Drop an expired snooze entry.
            if (until > 0) {
                preferences.edit { remove(key) }
            }
            return false
        }
        return true
    }
}
