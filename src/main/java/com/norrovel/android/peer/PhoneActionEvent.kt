/*
 * Describes one reported state change of a phone action and converts it between forms. `create`
 * builds an event from a `PhoneActionRequest` by copying its ids and action, adding a fresh random
 * event id, the current time and shortened text. `toJson` and `fromJson` use matching keys, so an
 * event written by one can be read back by the other. `toControlFields` builds a map tagged `"t"`
 * = `"phone_action_event"` whose numbers are passed through `toWireValue`.
 */
package com.norrovel.android.peer

import java.util.UUID
import org.json.JSONObject

data class PhoneActionEvent(
    val eventId: String,
    val actionId: String,
    val requestId: String,
    val callId: String,
    val toolResultId: String,
    val deviceId: String,
    val action: String,
    val state: String,
    val summary: String,
    val createdAt: Long,
    val data: Map<String, Any?> = emptyMap(),
    val error: String? = null
) {
    /**
     * The error key is left out when `error` is null. Long values inside `data`, at any depth, are
     * converted by `toWireValue`.
     */
    fun toControlFields(): Map<String, Any?> = buildMap {
        put("t", "phone_action_event")
        put("eventId", eventId)
        put("actionId", actionId)
        put("requestId", requestId)
        put("callId", callId)
        put("toolResultId", toolResultId)
        put("deviceId", deviceId)
        put("action", action)
        put("state", state)
        put("summary", summary)
        // For timestamps from `create`, an epoch-millisecond count is far below 2^53, so it
        // converts to a double exactly.
        put("createdAt", createdAt.toDouble())
        put("data", data.mapValues { toWireValue(it.value) })
        error?.let { put("error", it) }
    }

    /**
     * Unlike `toControlFields`, this keeps `createdAt` as a Long and adds no `"t"` tag.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("eventId", eventId)
        put("actionId", actionId)
        put("requestId", requestId)
        put("callId", callId)
        put("toolResultId", toolResultId)
        put("deviceId", deviceId)
        put("action", action)
        put("state", state)
        put("summary", summary)
        put("createdAt", createdAt)
        put("data", JSONObject(data))
        error?.let { put("error", it) }
    }

    companion object {
        /**
         * Summary and error are cut to 1,000 characters. For example, a 1,500-character summary
         * keeps only its first 1,000 characters.
         */
        fun create(
            request: PhoneActionRequest,
            sourceDeviceId: String,
            state: String,
            summary: String,
            data: Map<String, Any?> = emptyMap(),
            error: String? = null
        ): PhoneActionEvent = PhoneActionEvent(
            eventId = "phone-event-${UUID.randomUUID()}",
            actionId = request.actionId,
            requestId = request.requestId,
            callId = request.callId,
            toolResultId = request.toolResultId,
            deviceId = sourceDeviceId,
            action = request.action,
            state = state,
            summary = summary.take(1_000),
            createdAt = System.currentTimeMillis(),
            data = data,
            error = error?.take(1_000)
        )

        /**
         * `getString` and `getLong` throw `JSONException` if a required key is missing. A missing
         * `data` object becomes an empty map, and an error that is absent, null or blank becomes
         * null.
         */
        fun fromJson(json: JSONObject): PhoneActionEvent = PhoneActionEvent(
            eventId = json.getString("eventId"),
            actionId = json.getString("actionId"),
            requestId = json.getString("requestId"),
            callId = json.getString("callId"),
            toolResultId = json.getString("toolResultId"),
            deviceId = json.getString("deviceId"),
            action = json.getString("action"),
            state = json.getString("state"),
            summary = json.getString("summary"),
            createdAt = json.getLong("createdAt"),
            data = json.optJSONObject("data")?.toMap().orEmpty(),
            error = json.stringOrNull("error")
        )
    }
}
