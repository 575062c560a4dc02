package com.norrovel.android.peer

import android.content.Context
import org.json.JSONObject

/**
 * Keeps each phone action's request and its latest result as JSON in private SharedPreferences,
 * keyed by action id.
 */
class PhoneActionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /**
     * Returns false when a request with this id is already stored or the write fails. The check
     * and the write share one lock, so only one caller can insert a given id.
     */
    fun save(request: PhoneActionRequest): Boolean = synchronized(lock) {
        if (preferences.contains(requestKey(request.actionId))) return false
        preferences.edit().putString(requestKey(request.actionId), request.toJson().toString()).commit()
    }

    // Unreadable stored text gives null.
    fun load(actionId: String): PhoneActionRequest? {
        val raw = preferences.getString(requestKey(actionId), null) ?: return null
        return runCatching { PhoneActionRequest.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun result(actionId: String): PhoneActionResult? {
        val raw = preferences.getString(resultKey(actionId), null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            PhoneActionResult(
                actionId = json.getString("actionId"),
                action = json.getString("action"),
                state = json.getString("state"),
                summary = json.getString("summary"),
                data = json.optJSONObject("data")?.toMap().orEmpty(),
            )
        }.getOrNull()
    }

    /**
     * Replaces any earlier result for the same action id.
     */
    fun complete(result: PhoneActionResult) {
        val json = JSONObject()
            .put("actionId", result.actionId)
            .put("action", result.action)
            .put("state", result.state)
            .put("summary", result.summary)
            .put("data", JSONObject(result.data))
        preferences.edit().putString(resultKey(result.actionId), json.toString()).apply()
    }

    fun discard(actionId: String) {
        preferences.edit().remove(requestKey(actionId)).remove(resultKey(actionId)).apply()
    }

    private fun requestKey(actionId: String) = "request:$actionId"
    private fun resultKey(actionId: String) = "result:$actionId"

    private companion object {
        const val STORE = "phone_actions"
        val lock = Any()
    }
}
