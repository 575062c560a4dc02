/*
 * Stores ZeppWatchPreferences as four booleans in their own private shared preferences file. load
 * and save use the same keys, so a saved value loads back unchanged.
 */
package com.norrovel.android.watch

import android.content.Context
import androidx.core.content.edit

object ZeppWatchPreferencesStore {
    private const val PREFERENCES = "norrovel_zepp_preferences"
    private const val KEY_ATTENTION = "notify_attention"
    private const val KEY_FAILURE = "notify_failure"
    private const val KEY_COMPLETION = "notify_completion"
    private const val KEY_CONFIRM_VOICE = "confirm_voice_before_send"

    /**
     * Missing keys read as true, matching the data class defaults, so every switch starts on.
     */
    fun load(context: Context): ZeppWatchPreferences {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return ZeppWatchPreferences(
            notifyAttention = preferences.getBoolean(KEY_ATTENTION, true),
            notifyFailure = preferences.getBoolean(KEY_FAILURE, true),
            notifyCompletion = preferences.getBoolean(KEY_COMPLETION, true),
            confirmVoiceBeforeSend = preferences.getBoolean(KEY_CONFIRM_VOICE, true),
        )
    }

    fun save(
        context: Context,
        value: ZeppWatchPreferences,
    ) {
        // All four values go into one edit, so they are stored together and not key by key.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit {
                putBoolean(KEY_ATTENTION, value.notifyAttention)
                putBoolean(KEY_FAILURE, value.notifyFailure)
                putBoolean(KEY_COMPLETION, value.notifyCompletion)
                putBoolean(KEY_CONFIRM_VOICE, value.confirmVoiceBeforeSend)
            }
    }
}
