package com.norrovel.android

/**
 * Joins a composer draft with the host paths of its uploaded attachments into one message. The
 * paths follow the text, separated by spaces.
 */
object ComposerPayload {
    /** Trims the draft first; used where the message is typed into a terminal. */
    fun build(draft: String, paths: List<String>): String = buildVerbatim(draft.trim(), paths)

    /** Keeps the draft exactly as typed, so a resend carries the same text. */
    fun buildVerbatim(draft: String, paths: List<String>): String =
        (listOf(draft) + paths).filter { it.isNotEmpty() }.joinToString(" ")
}
