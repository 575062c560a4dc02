/*
 * Holds one to-do item and converts it to and from org.json objects, so a list of items can be
 * stored as a JSON array string and handed back to callers as plain maps.
 */
package com.norrovel.android.peer

import org.json.JSONObject

data class PhoneTodo(
    val id: String,
    val title: String,
    val notes: String? = null,
    val dueAt: String? = null,
    val completed: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "title" to title,
        "notes" to notes,
        "dueAt" to dueAt,
        "completed" to completed,
        "createdAt" to createdAt,
        "updatedAt" to updatedAt
    )

    fun toJson(): JSONObject = JSONObject(toMap())

    companion object {
        // getString and getLong throw JSONException when id, title, createdAt or updatedAt is
        // missing or cannot be converted, while a missing completed reads as false through
        // optBoolean.
        fun fromJson(json: JSONObject): PhoneTodo = PhoneTodo(
            id = json.getString("id"),
            title = json.getString("title"),
            notes = json.stringOrNull("notes"),
            dueAt = json.stringOrNull("dueAt"),
            completed = json.optBoolean("completed"),
            createdAt = json.getLong("createdAt"),
            updatedAt = json.getLong("updatedAt")
        )
    }
}
