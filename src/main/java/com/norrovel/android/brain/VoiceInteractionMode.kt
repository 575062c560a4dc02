package com.norrovel.android.brain

/**
 * How a voice call takes turns: always listening, or parked until the wake word is heard.
 */
enum class VoiceInteractionMode(val value: String) {
    CONTINUOUS("continuous"),
    WAKE_WORD("wake_word");

    companion object {
        /**
         * Null or unrecognised values fall back to CONTINUOUS.
         */
        fun from(value: String?): VoiceInteractionMode =
            entries.firstOrNull { it.value == value } ?: CONTINUOUS
    }
}
