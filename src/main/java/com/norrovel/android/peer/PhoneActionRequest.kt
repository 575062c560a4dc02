/*
 * Turns a phone action request, given as a loose argument map or as stored JSON, into a typed
 * record and writes it back out as JSON. fromArgs trims and bounds each string, normalizes
 * weekdays, collection and item count, then builds the record; fromJson rebuilds one from the keys
 * toJson writes. Both factories end by running validate on the new instance, while the plain
 * constructor runs no checks.
 */
package com.norrovel.android.peer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PhoneActionRequest(
    val actionId: String,
    val requestId: String,
    val callId: String,
    val toolResultId: String,
    val conversationId: String = requestId,
    val action: String,
    val title: String? = null,
    val notes: String? = null,
    val description: String? = null,
    val location: String? = null,
    val scheduledAt: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
    val dueAt: String? = null,
    val eventId: String? = null,
    val todoId: String? = null,
    val repeatDays: List<String> = emptyList(),
    val instructions: String? = null,
    val collection: String = DEFAULT_PHOTO_COLLECTION,
    val maxItems: Int = DEFAULT_PHOTO_MAX,
    val enabled: Boolean? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Null optional fields are left out, while repeatDays (possibly an empty array), collection,
     * maxItems and createdAt are always written.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("actionId", actionId)
        .put("requestId", requestId)
        .put("callId", callId)
        .put("toolResultId", toolResultId)
        .put("conversationId", conversationId)
        .put("action", action)
        .apply {
            title?.let { put("title", it) }
            notes?.let { put("notes", it) }
            description?.let { put("description", it) }
            location?.let { put("location", it) }
            scheduledAt?.let { put("scheduledAt", it) }
            startsAt?.let { put("startsAt", it) }
            endsAt?.let { put("endsAt", it) }
            dueAt?.let { put("dueAt", it) }
            eventId?.let { put("eventId", it) }
            todoId?.let { put("todoId", it) }
            put("repeatDays", JSONArray(repeatDays))
            instructions?.let { put("instructions", it) }
            put("collection", collection)
            put("maxItems", maxItems)
            enabled?.let { put("enabled", it) }
            put("createdAt", createdAt)
        }

    private fun validate() {
        when (action) {
            "calendar.list" -> {
                require(!startsAt.isNullOrBlank()) { "missing startsAt" }
                require(!endsAt.isNullOrBlank()) { "missing endsAt" }
            }
            "calendar.create" -> {
                require(!title.isNullOrBlank()) { "missing title" }
                require(!startsAt.isNullOrBlank()) { "missing startsAt" }
                require(!endsAt.isNullOrBlank()) { "missing endsAt" }
            }
            "calendar.update" -> {
                require(!eventId.isNullOrBlank()) { "missing eventId" }
                // An update must carry at least one non-blank field to change, so an eventId alone
                // is rejected.
                require(listOf(title, description, location, startsAt, endsAt).any { !it.isNullOrBlank() }) { "calendar.update has no changes" }
            }
            "calendar.delete" -> require(!eventId.isNullOrBlank()) { "missing eventId" }
            "todo.create" -> require(!title.isNullOrBlank()) { "missing title" }
            "todo.update" -> {
                require(!todoId.isNullOrBlank()) { "missing todoId" }
                require(listOf(title, notes, dueAt).any { !it.isNullOrBlank() }) { "todo.update has no changes" }
            }
            "todo.delete", "todo.complete" -> require(!todoId.isNullOrBlank()) { "missing todoId" }
            "alarm.create" -> require(!scheduledAt.isNullOrBlank()) { "missing scheduledAt" }
            "photo.count" -> validatePhotoWindow()
            "photo.fetch" -> {
                validatePhotoWindow()
                require(!instructions.isNullOrBlank()) { "missing photo instructions" }
            }
            "photo.edit" -> require(!instructions.isNullOrBlank()) { "missing photo instructions" }
            "call.speaker.set" -> require(enabled != null) { "missing enabled" }
        }
        // Both factories lowercase collection, so "Camera" passes as "camera", while "videos"
        // fails.
        if (action.startsWith("photo.")) {
            require(collection in setOf("camera", "all", "screenshots")) { "invalid photo collection" }
        }
    }

    private fun validatePhotoWindow() {
        // A missing startsAt or endsAt throws before parsing; parsePhoneIsoTime handles the text,
        // and its results are compared and subtracted below.
        val start = parsePhoneIsoTime(startsAt ?: throw IllegalArgumentException("missing startsAt"))
        val end = parsePhoneIsoTime(endsAt ?: throw IllegalArgumentException("missing endsAt"))
        require(end > start) { "photo endsAt must be after startsAt" }
        // MAX_PHOTO_WINDOW_MS is 31 × 86,400,000 = 2,678,400,000; a difference of exactly that
        // passes, anything larger fails, and equal ends already failed above.
        require(end - start <= MAX_PHOTO_WINDOW_MS) { "photo time window cannot exceed 31 days" }
    }

    companion object {
        const val DEFAULT_PHOTO_COLLECTION = "camera"
        const val DEFAULT_PHOTO_MAX = 3
        const val MAX_PHOTO_SELECTION = 3
        const val MAX_PHOTO_WINDOW_MS = 31L * 24 * 60 * 60 * 1000
        /**
         * fromArgs rejects any lowercased action outside this set; fromJson does not check against
         * it.
         */
        val actions = setOf(
            "alarm.create",
            "calendar.list",
            "calendar.create",
            "calendar.update",
            "calendar.delete",
            "todo.list",
            "todo.create",
            "todo.update",
            "todo.complete",
            "todo.delete",
            "photo.count",
            "photo.fetch",
            "photo.edit",
            "call.speaker.set",
        )
        private val weekdays = setOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")

        /**
         * String fields go through optionalString, so wrong-typed values count as absent; a
         * missing required field throws IllegalStateException from checkNotNull, while rule
         * failures throw IllegalArgumentException.
         */
        fun fromArgs(args: Map<String, Any?>): PhoneActionRequest {
            val userAction = requiredString(args, "action", 64).lowercase()
            require(userAction in actions) { "unsupported phone action: $userAction" }
            // Drops non-strings, then trims, lowercases, removes blanks and duplicates in order:
            // [" Mon", "mon", 3, "TUE", ""] becomes ["mon", "tue"].
            val days = (args["repeatDays"] as? List<*>)?.filterIsInstance<String>()
                ?.map { it.trim().lowercase() }?.filter { it.isNotBlank() }?.distinct().orEmpty()
            // A name outside weekdays, such as "monday", rejects the whole request; at most seven
            // distinct names can pass, so take(7) keeps them all.
            require(days.all { it in weekdays }) { "invalid alarm weekday" }
            // conversationId falls back to requestId; maxItems takes any Number, truncated and
            // clamped to 1..3, so 5 gives 3, 0 gives 1, 2.9 gives 2; enabled stays null unless the
            // value is a Boolean.
            return PhoneActionRequest(
                actionId = requiredString(args, "actionId", 128),
                requestId = requiredString(args, "requestId", 128),
                callId = requiredString(args, "callId", 128),
                toolResultId = requiredString(args, "toolResultId", 128),
                conversationId = optionalString(args, "conversationId", 128) ?: requiredString(args, "requestId", 128),
                action = userAction,
                title = optionalString(args, "title", 1_000),
                notes = optionalString(args, "notes", 1_000),
                description = optionalString(args, "description", 1_000),
                location = optionalString(args, "location", 1_000),
                scheduledAt = optionalString(args, "scheduledAt", 128),
                startsAt = optionalString(args, "startsAt", 128),
                endsAt = optionalString(args, "endsAt", 128),
                dueAt = optionalString(args, "dueAt", 128),
                eventId = optionalString(args, "eventId", 128),
                todoId = optionalString(args, "todoId", 128),
                repeatDays = days.take(7),
                instructions = optionalString(args, "instructions", 4_000),
                collection = optionalString(args, "collection", 32)?.lowercase() ?: DEFAULT_PHOTO_COLLECTION,
                maxItems = ((args["maxItems"] as? Number)?.toInt() ?: DEFAULT_PHOTO_MAX).coerceIn(1, MAX_PHOTO_SELECTION),
                enabled = args["enabled"] as? Boolean,
            ).apply { validate() }
        }

        /**
         * getString throws JSONException when an identity field or the action is missing.
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): PhoneActionRequest {
            // These days skip the trimming and weekday check that fromArgs applies.
            val days = json.optJSONArray("repeatDays")?.strings().orEmpty()
            // optString gives "" for a missing conversationId, which falls back to requestId; a
            // present enabled that optBoolean cannot read becomes false, not null; a missing
            // createdAt takes the current time.
            return PhoneActionRequest(
                actionId = json.getString("actionId"),
                requestId = json.getString("requestId"),
                callId = json.getString("callId"),
                toolResultId = json.getString("toolResultId"),
                conversationId = json.optString("conversationId").takeIf { it.isNotBlank() } ?: json.getString("requestId"),
                action = json.getString("action"),
                title = json.stringOrNull("title"),
                notes = json.stringOrNull("notes"),
                description = json.stringOrNull("description"),
                location = json.stringOrNull("location"),
                scheduledAt = json.stringOrNull("scheduledAt"),
                startsAt = json.stringOrNull("startsAt"),
                endsAt = json.stringOrNull("endsAt"),
                dueAt = json.stringOrNull("dueAt"),
                eventId = json.stringOrNull("eventId"),
                todoId = json.stringOrNull("todoId"),
                repeatDays = days,
                instructions = json.stringOrNull("instructions"),
                collection = json.optString("collection", DEFAULT_PHOTO_COLLECTION).lowercase(),
                maxItems = json.optInt("maxItems", DEFAULT_PHOTO_MAX).coerceIn(1, MAX_PHOTO_SELECTION),
                enabled = if (json.has("enabled")) json.optBoolean("enabled") else null,
                createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            ).apply { validate() }
        }

        private fun requiredString(args: Map<String, Any?>, name: String, max: Int) =
            checkNotNull(optionalString(args, name, max)) { "missing $name" }

        /**
         * Returns null for absent, non-String or blank values, else the trimmed text cut to max
         * characters: "  abcdef " with max 4 gives "abcd".
         */
        private fun optionalString(args: Map<String, Any?>, name: String, max: Int) =
            (args[name] as? String)?.trim()?.takeIf { it.isNotBlank() }?.take(max)
    }
}
