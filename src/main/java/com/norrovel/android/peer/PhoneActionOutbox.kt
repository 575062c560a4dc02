/*
 * Keeps phone action events in shared preferences until they are acknowledged, and hands them to a
 * sender callback installed by attach. Each event is stored as JSON under its own id, alongside a
 * set of pending ids. Both enqueue and attach start a flush, acknowledge deletes the stored copy,
 * and detach drops the sender.
 */
package com.norrovel.android.peer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object PhoneActionOutbox {
    private const val STORE = "phone_action_outbox"
    private const val IDS = "event_ids"
    private var sender: ((Map<String, Any?>) -> Boolean)? = null
    private var appContext: Context? = null
    /**
     * Ids handed to the sender during the current attachment. They are cleared on attach and
     * detach, so every stored, unacknowledged event is offered again to the next sender.
     */
    private val sent = mutableSetOf<String>()

    @Synchronized
    fun attach(context: Context, send: (Map<String, Any?>) -> Boolean) {
        appContext = context.applicationContext
        sender = send
        sent.clear()
        flushLocked()
    }

    @Synchronized
    fun detach() {
        sender = null
        sent.clear()
    }

    @Synchronized
    fun enqueue(context: Context, event: PhoneActionEvent) {
        val preferences = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back.
        val ids = preferences.getStringSet(IDS, emptySet()).orEmpty().toMutableSet()
        ids += event.eventId
        preferences.edit()
            .putString(event.eventId, event.toJson().toString())
            .putStringSet(IDS, ids)
            .apply()
        appContext = context.applicationContext
        flushLocked()
    }

    @Synchronized
    fun acknowledge(context: Context, eventId: String) {
        val preferences = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val ids = preferences.getStringSet(IDS, emptySet()).orEmpty().toMutableSet()
        ids -= eventId
        preferences.edit().remove(eventId).putStringSet(IDS, ids).apply()
        sent -= eventId
    }

    private fun flushLocked() {
        val context = appContext ?: return
        val send = sender ?: return
        val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // Sorting gives a stable order by string value of the id, not by time of enqueueing.
        val ids = preferences.getStringSet(IDS, emptySet()).orEmpty().sorted()
        ids.forEach { eventId ->
            if (eventId in sent) return@forEach
            val raw = preferences.getString(eventId, null) ?: return@forEach
            val event = runCatching { PhoneActionEvent.fromJson(JSONObject(raw)) }.getOrNull()
            // An id counts as sent only when send returns true. A false result or unparsable JSON
            // leaves it stored, to be retried on the next enqueue or attach.
            if (event != null && send(event.toControlFields())) sent += eventId
        }
    }
}
