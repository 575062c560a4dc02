/*
 * Holds one watch action's state and builds a single-line JSON object from it by hand. The keys
 * always come in a fixed order, and the version field is always 1.
 */
package com.norrovel.android.watch

data class ZeppWatchActionSnapshot(
    val id: String,
    val action: ZeppWatchAction,
    val sessionId: String,
    val state: String,
    val summary: String,
    val error: String,
    val updatedAt: Long,
) {
    /**
     * Only done and error count as finished. Queued, thinking or any other state string is not
     * terminal.
     */
    val terminal: Boolean
        get() = state == STATE_DONE || state == STATE_ERROR

    fun toJson(): String =
        buildString {
            append("""{"version":1,"actionId":""")
            append(jsonQuoted(id))
            append(""","action":""")
            append(jsonQuoted(action.wireName))
            append(""","sessionId":""")
            append(jsonQuoted(sessionId))
            append(""","state":""")
            append(jsonQuoted(state))
            append(""","summary":""")
            append(jsonQuoted(summary))
            append(""","error":""")
            append(jsonQuoted(error))
            append(""","updatedAt":""")
            // A negative timestamp is written as 0, so -5 becomes "updatedAt":0.
            append(updatedAt.coerceAtLeast(0))
            append('}')
        }

    companion object {
        const val STATE_QUEUED = "queued"
        const val STATE_THINKING = "thinking"
        const val STATE_DONE = "done"
        const val STATE_ERROR = "error"
    }
}
