/*
 * Holds one voice request's state and serializes it as a version-1 JSON object with a fixed key
 * order.
 */
package com.norrovel.android.watch

data class ZeppVoiceSnapshot(
    val id: String,
    val state: String,
    val transcript: String,
    val reply: String,
    val error: String,
    val updatedAt: Long,
) {
    /**
     * Exactly four state strings are terminal, and any other state, including unknown ones, is
     * not.
     */
    val terminal: Boolean
        get() = state in setOf("done", "error", "rewrite", "discarded")

    fun toJson(): String = buildString {
        append("{\"version\":1,\"voiceId\":")
        append(jsonQuoted(id))
        append(",\"state\":")
        append(jsonQuoted(state))
        append(",\"transcript\":")
        append(jsonQuoted(transcript))
        append(",\"reply\":")
        append(jsonQuoted(reply))
        append(",\"error\":")
        append(jsonQuoted(error))
        append(",\"updatedAt\":")
        // A negative timestamp is written as 0.
        append(updatedAt.coerceAtLeast(0L))
        append('}')
    }
}
