/*
 * Records install progress per artifact in a private SharedPreferences file whose keys are
 * prefixed with the artifact id, and returns it as a map. save writes the fields, read fills
 * defaults for missing ones, and observe reports any later change.
 */
package com.norrovel.android.peer

import android.content.Context
import android.content.SharedPreferences

object PeerInstallState {
    private const val PREFERENCES = "norrovel_peer_installs"

    fun save(
        context: Context,
        artifactId: String,
        status: String,
        packageName: String? = null,
        message: String? = null,
        sessionId: Int? = null
    ) {
        // Null arguments leave earlier stored values in place, so a status update without a
        // message keeps an older message.
        val editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putString("$artifactId.status", status)
        packageName?.let { editor.putString("$artifactId.package", it) }
        message?.let { editor.putString("$artifactId.message", it) }
        sessionId?.let { editor.putInt("$artifactId.session", it) }
        editor.putLong("$artifactId.updated", System.currentTimeMillis())
        // apply writes to disk asynchronously, but read in this process sees the new values at
        // once.
        editor.apply()
    }

    fun read(context: Context, artifactId: String): Map<String, Any> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return buildMap {
            put("artifactId", artifactId)
            // With nothing saved, status is "unknown" and updatedAt is 0.
            put("status", preferences.getString("$artifactId.status", null) ?: "unknown")
            preferences.getString("$artifactId.package", null)?.let { put("packageName", it) }
            preferences.getString("$artifactId.message", null)?.let { put("message", it) }
            // -1 marks a missing session, so a negative sessionId passed to save is never
            // reported.
            val sessionId = preferences.getInt("$artifactId.session", -1)
            if (sessionId >= 0) put("sessionId", sessionId)
            put("updatedAt", preferences.getLong("$artifactId.updated", 0L))
        }
    }

    /**
     * Calls onChange on the main thread after each stored change, for any artifact. The returned
     * function unsubscribes; the preferences hold the listener only weakly, so the returned
     * function keeps it alive.
     */
    fun observe(context: Context, onChange: () -> Unit): () -> Unit {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The changed key is ignored, so a change for any artifact triggers onChange.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onChange() }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        return { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
