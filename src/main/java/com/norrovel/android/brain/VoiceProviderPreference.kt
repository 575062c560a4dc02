package com.norrovel.android.brain

/**
 * The realtime voice provider the host is asked to use. AUTO leaves the choice to the host.
 */
enum class VoiceProviderPreference(val wireValue: String) {
    AUTO("auto"),
    BAILIAN("bailian"),
    VOLCENGINE("volcengine");

    companion object {
        /**
         * Null or unrecognised values fall back to BAILIAN, the default of VoiceSettings.
         */
        fun from(value: String?): VoiceProviderPreference =
            entries.firstOrNull { it.wireValue == value } ?: BAILIAN
    }
}
