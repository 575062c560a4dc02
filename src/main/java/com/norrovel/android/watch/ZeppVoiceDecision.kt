/*
 * Maps wire strings to decisions by exact, case-sensitive match, returning null for unknown
 * values.
 */
package com.norrovel.android.watch

enum class ZeppVoiceDecision(val wireName: String) {
    CONFIRM("confirm"),
    REWRITE("rewrite"),
    DISCARD("discard");

    companion object {
        fun fromWireName(value: String): ZeppVoiceDecision? =
            entries.firstOrNull { it.wireName == value }
    }
}
