/*
 * Keeps the default session UI and the encoded override string in private shared preferences, and
 * hands parsing, updating and the chat decision to SessionUiRouting.
 */
package com.norrovel.android.chat

import android.content.Context
import androidx.core.content.edit

/** Private persistence for the default session UI and per-session overrides. */
object SessionUiSettings {
    private const val PREFERENCES = "session_ui"
    private const val DEFAULT_KEY = "default_ui"
    private const val OVERRIDE_KEY = "session_overrides"

    /**
     * A missing or unknown stored value reads as AUTO.
     */
    fun load(context: Context): SessionUi =
        SessionUi.from(preferences(context).getString(DEFAULT_KEY, null))

    fun save(context: Context, mode: SessionUi) {
        preferences(context).edit { putString(DEFAULT_KEY, mode.wireValue) }
    }

    fun overrideFor(context: Context, sessionId: String): SessionUi? =
        SessionUiRouting.of(preferences(context).getString(OVERRIDE_KEY, null), sessionId)

    fun setOverride(context: Context, sessionId: String, mode: SessionUi) {
        val preferences = preferences(context)
        // The whole override string is decoded, changed, capped at MAX_OVERRIDES and written back,
        // and saving AUTO removes that session's override.
        val next = SessionUiRouting.with(preferences.getString(OVERRIDE_KEY, null), sessionId, mode)
        preferences.edit { putString(OVERRIDE_KEY, next) }
    }

    /**
     * An override wins over the default: with a TERMINAL default and a CHAT override, the session
     * starts in chat.
     */
    fun startsInChat(context: Context, sessionId: String, isHerdr: Boolean): Boolean =
        SessionUiRouting.startsInChat(load(context), overrideFor(context, sessionId), isHerdr)

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
