package com.norrovel.android.brain

/**
 * Holds the source-session id for the next automatic entry: a non-blank id is stored (trimmed and
 * capped at [MAX_SESSION_ID_CHARS]), a clear request drops any held value, and anything else
 * leaves the held value unchanged.
 */
class BrainEntryContext {
    var sourceSessionId: String? = null
        private set

    fun accept(sourceSessionId: String?, clear: Boolean) {
        // Null and whitespace-only input both become empty here.
        val id = sourceSessionId?.trim().orEmpty()
        // A non-blank id is stored even when clear is true.
        if (id.isNotEmpty()) this.sourceSessionId = id.take(MAX_SESSION_ID_CHARS)
        else if (clear) this.sourceSessionId = null
    }

    fun appendTo(fields: MutableList<Pair<String, Any?>>) {
        val id = sourceSessionId
        // The field is added only while an id is held; consume() drops it after use.
        if (id != null) fields += "sourceSessionId" to id
    }

    fun consume() {
        sourceSessionId = null
    }

    private companion object {
        const val MAX_SESSION_ID_CHARS = 256
    }
}
