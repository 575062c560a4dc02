/*
 * Keeps the most recent watch alerts as one JSON array string in private shared preferences.
 * append reads the stored list through load, merges the new alert in, writes the result back and
 * returns it. Both methods synchronize on this object, so one append's read-modify-write cannot
 * interleave with another. decode applies the same length caps as ZeppBridgeAlert.fromSession and
 * drops entries that lack an id or a session id.
 */
package com.norrovel.android.watch

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

object ZeppBridgeAlertStore {
    private const val PREFERENCES = "norrovel_zepp_alerts"
    private const val KEY_ALERTS = "alerts"
    /**
     * Upper bound on stored alerts, applied both when merging and when reading.
     */
    private const val MAX_ALERTS = 16
    private const val MAX_ID_CHARS = 384
    private const val MAX_SESSION_ID_CHARS = 256
    private const val MAX_TITLE_CHARS = 96
    private const val MAX_SUMMARY_CHARS = 240
    private const val MAX_STATUS_CHARS = 32

    /**
     * Any parse failure yields an empty list instead of throwing.
     */
    @Synchronized
    fun load(context: Context): List<ZeppBridgeAlert> =
        runCatching { decode(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ALERTS, null)) }
            .getOrDefault(emptyList())

    @Synchronized
    fun append(
        context: Context,
        alert: ZeppBridgeAlert
    ): List<ZeppBridgeAlert> {
        val alerts = merge(load(context), alert)
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit {
            putString(KEY_ALERTS, encode(alerts))
        }
        return alerts
    }

    internal fun merge(
        existing: List<ZeppBridgeAlert>,
        alert: ZeppBridgeAlert
    ): List<ZeppBridgeAlert> {
        // The new alert replaces any entry with the same id. After sorting newest first, only 16
        // remain, so an alert older than all 16 existing ones is dropped at once.
        return buildList {
            add(alert)
            addAll(existing.filterNot { it.id == alert.id })
        }.sortedByDescending { it.occurredAt }.take(MAX_ALERTS)
    }

    private fun encode(alerts: List<ZeppBridgeAlert>): String {
        val array = JSONArray()
        alerts.forEach { alert ->
            array.put(
                JSONObject().apply {
                    put("id", alert.id)
                    put("sessionId", alert.sessionId)
                    put("title", alert.title)
                    put("summary", alert.summary)
                    put("status", alert.status)
                    put("occurredAt", alert.occurredAt)
                }
            )
        }
        return array.toString()
    }

    private fun decode(value: String?): List<ZeppBridgeAlert> {
        if (value.isNullOrBlank()) {
            return emptyList()
        }
        val array = JSONArray(value)
        return buildList {
            // Only the first 16 array entries are read, before any sorting.
            for (index in 0 until minOf(array.length(), MAX_ALERTS)) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id").take(MAX_ID_CHARS)
                val sessionId = item.optString("sessionId").take(MAX_SESSION_ID_CHARS)
                if (id.isBlank() || sessionId.isBlank()) {
                    continue
                }
                add(
                    ZeppBridgeAlert(
                        id = id,
                        sessionId = sessionId,
                        title = item.optString("title").take(MAX_TITLE_CHARS),
                        summary = item.optString("summary").take(MAX_SUMMARY_CHARS),
                        status = item.optString("status").take(MAX_STATUS_CHARS),
                        occurredAt = item.optLong("occurredAt").coerceAtLeast(0L)
                    )
                )
            }
        }.sortedByDescending { it.occurredAt }
    }
}
