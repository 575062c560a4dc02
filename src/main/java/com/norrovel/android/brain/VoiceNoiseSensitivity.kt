/*
 * Sensitivity presets keyed by a string value; from maps null or unknown strings to CONSERVATIVE.
 */
package com.norrovel.android.brain

enum class VoiceNoiseSensitivity(val value: String) {
    CONSERVATIVE("conservative"),
    BALANCED("balanced"),
    SENSITIVE("sensitive");

    companion object {
        fun from(value: String?): VoiceNoiseSensitivity =
            entries.firstOrNull { it.value == value } ?: CONSERVATIVE
    }
}
