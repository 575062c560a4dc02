/*
 * Detects one letter appended while a modifier is armed and folds it to lowercase: armed "m" with
 * "ab" becoming "abQ" gives "m-q", and anything else gives null.
 */
package com.norrovel.android.chat

object ComposerModifier {
    fun keyFor(armed: String?, before: String, after: String, usable: Boolean): String? {
        if (armed == null || after.length != before.length + 1 || !after.startsWith(before)) return null
        val key = after.last().lowercaseChar()
        if (key !in 'a'..'z') return null
        if (!usable) return null
        return "$armed-$key"
    }
}
