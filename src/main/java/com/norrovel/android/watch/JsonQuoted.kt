package com.norrovel.android.watch

import java.util.Locale

/**
 * Returns value as a JSON string literal, quotes included. Quotes, backslashes and control
 * characters are escaped, so any text is safe inside a hand-built JSON body.
 */
fun jsonQuoted(value: String): String = buildString(value.length + 2) {
    append('"')
    for (character in value) {
        when (character) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> if (character < ' ') append("\\u%04x".format(Locale.US, character.code)) else append(character)
        }
    }
    append('"')
}
