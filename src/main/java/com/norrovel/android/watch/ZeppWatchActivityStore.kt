/*
 * Keeps a newest-first history of at most 20 watch activity entries as one JSON array string in
 * private shared preferences. append reads the current list through load, puts the new entry in
 * front and writes the whole array back.
 */
package com.norrovel.android.watch

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

object ZeppWatchActivityStore {
    private const val PREFERENCES = "norrovel_zepp_activity"
    private const val KEY_HISTORY = "history"
    private const val MAX_ENTRIES = 20

    /**
     * Malformed JSON or any other exception makes this return an empty list.
     */
    fun load(context: Context): List<ZeppWatchActivity> = runCatching {
        val raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY_HISTORY, null)
            ?: "[]"
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until minOf(array.length(), MAX_ENTRIES)) {
                // Non-object elements are skipped. String fields are cut to fixed lengths, and
                // negative times become 0.
                val item = array.optJSONObject(index) ?: continue
                add(
                    ZeppWatchActivity(
                        kind = item.optString("kind").take(32),
                        state = item.optString("state").take(32),
                        title = item.optString("title").take(96),
                        summary = item.optString("summary").take(320),
                        sessionId = item.optString("sessionId").take(256),
                        occurredAt = item.optLong("occurredAt").coerceAtLeast(0),
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())

    /**
     * The read, merge and write all run under one lock, so two concurrent appends cannot both
     * start from the same old list.
     */
    @Synchronized
    fun append(
        context: Context,
        entry: ZeppWatchActivity,
    ) {
        // With 20 stored entries, the new one plus 20 old makes 21, and take drops the oldest.
        val snapshot = (sequenceOf(entry) + load(context).asSequence()).take(MAX_ENTRIES).toList()
        val array = JSONArray()
        snapshot.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("kind", item.kind)
                    put("state", item.state)
                    put("title", item.title)
                    put("summary", item.summary)
                    put("sessionId", item.sessionId)
                    put("occurredAt", item.occurredAt)
                },
            )
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit { putString(KEY_HISTORY, array.toString()) }
    }
}
