/*
 * Helpers for phone-action JSON. They turn org.json values into plain Kotlin maps and lists,
 * prepare outgoing values for the wire, and parse ISO 8601 times that carry a zone into epoch
 * milliseconds.
 */
package com.norrovel.android.peer

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Longs that cannot round-trip through a double are sent as strings.
internal fun toWireValue(value: Any?): Any? = when (value) {
    is Long -> value.toDouble().takeIf { it.toLong() == value } ?: value.toString()
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to toWireValue(item) }
    is Iterable<*> -> value.map(::toWireValue)
    is Array<*> -> value.map(::toWireValue)
    else -> value
}

/**
 * Returns the trimmed text. It returns null when the key is absent, set to JSON null, or blank
 * after trimming.
 */
fun JSONObject.stringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).trim().takeIf(String::isNotBlank) else null

/**
 * Nested objects become maps, arrays become lists and JSON null becomes Kotlin null, recursively
 * through `jsonValue`.
 */
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    jsonValue(get(key))
}

/**
 * Blank entries are dropped, so positions shift. For example, `["a", " ", "b"]` gives `["a",
 * "b"]`.
 */
internal fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { index ->
    optString(index).trim().takeIf(String::isNotBlank)
}

internal fun jsonValue(value: Any?): Any? = when {
    // org.json stores JSON null as this sentinel, not as Kotlin null.
    value == JSONObject.NULL -> null
    value is JSONObject -> value.toMap()
    value is JSONArray -> (0 until value.length()).map { jsonValue(value[it]) }
    else -> value
}

/**
 * An explicit zone is required. The patterns are tried from most to least precise, and the first
 * one that consumes the whole string wins. A time with seconds but no fraction fails the first
 * pattern and matches the second.
 */
fun parsePhoneIsoTime(value: String): Long {
    require(Regex("""(?:Z|[+-]\d{2}:\d{2})$""").containsMatchIn(value)) {
        "时间必须是带时区的 ISO 8601 格式"
    }
    return listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX"
    ).firstNotNullOfOrNull { pattern ->
        val position = ParsePosition(0)
        // Strict parsing rejects out-of-range fields such as month 13. The position check then
        // rejects trailing text that a partial match would otherwise ignore.
        SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
        }.parse(value, position)
            ?.takeIf { position.index == value.length }
            ?.time
    } ?: throw IllegalArgumentException("时间必须是带时区的 ISO 8601 格式")
}
