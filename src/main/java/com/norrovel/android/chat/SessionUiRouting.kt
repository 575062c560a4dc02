/*
 * Decides whether a session starts in chat and stores per-session overrides as one string, where
 * each line is a session ID, a NUL character and a mode's wire value. decode turns it into an
 * insertion-ordered map, which with and of read or update and encode writes back.
 */
package com.norrovel.android.chat

/**
 * Pure routing policy. A per-session override is explicit user intent; the host capability match
 * is only the zero-configuration default.
 */
object SessionUiRouting {
    const val MAX_OVERRIDES = 32

    fun startsInChat(default: SessionUi, override: SessionUi?, isHerdr: Boolean): Boolean =
        when (override ?: default) {
            SessionUi.CHAT -> true
            SessionUi.TERMINAL -> false
            SessionUi.AUTO -> isHerdr
        }

    fun decode(raw: String?): LinkedHashMap<String, SessionUi> = buildMap {
        raw?.split('\n')?.forEach { line ->
            val separator = line.indexOf('\u0000')
            // Skips lines that have no separator, an empty session ID or an empty mode.
            if (separator <= 0 || separator == line.length - 1) return@forEach
            val sessionId = line.substring(0, separator)
            val mode = SessionUi.entries.firstOrNull { it.wireValue == line.substring(separator + 1) }
            // AUTO is never stored, and removing before putting moves a repeated ID to the end, so
            // its last line wins.
            if (mode != null && mode != SessionUi.AUTO) { remove(sessionId); put(sessionId, mode) }
        }
    }.toMap(LinkedHashMap())

    fun encode(values: Map<String, SessionUi>): String =
        values.entries.joinToString("\n") { "${it.key}\u0000${it.value.wireValue}" }

    fun with(raw: String?, sessionId: String, mode: SessionUi, limit: Int = MAX_OVERRIDES): String {
        // An ID that is blank or contains a separator character would break the format, so the
        // stored string comes back unchanged.
        if (sessionId.isBlank() || sessionId.contains('\u0000') || sessionId.contains('\n')) return raw.orEmpty()
        return decode(raw).apply {
            remove(sessionId)
            if (mode != SessionUi.AUTO) put(sessionId, mode)
            // The oldest entries go first: with 33 entries and a limit of 32, the first decoded
            // entry is dropped.
            while (size > limit) remove(entries.first().key)
        }.let(::encode)
    }

    fun of(raw: String?, sessionId: String): SessionUi? = decode(raw)[sessionId]
}
