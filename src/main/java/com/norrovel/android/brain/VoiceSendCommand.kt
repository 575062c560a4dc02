/*
 * Detects a spoken send keyword at the end of a transcript and strips it, and joins transcript
 * fragments.
 */
package com.norrovel.android.brain

object VoiceSendCommand {
    private val trailingPunctuation = Regex("[\\s，。！？、,.!?；;：:]+$")

    /**
     * Punctuation is trimmed on both sides of the keyword: "帮我查一下，发送。" gives body "帮我查一下" and
     * true; without the keyword, the trimmed text and false.
     */
    fun parse(transcript: String, keyword: String = "发送"): VoiceCommandResult {
        val trimmed = transcript.trim()
        val withoutPunctuation = trailingPunctuation.replace(trimmed, "")
        val command = VoiceSettingsStore.normalizeKeyword(keyword)
        if (!withoutPunctuation.endsWith(command)) {
            return VoiceCommandResult(trimmed, false)
        }
        val body = trailingPunctuation.replace(withoutPunctuation.dropLast(command.length), "").trim()
        return VoiceCommandResult(body, true)
    }

    fun append(existing: String, next: String): String = when {
        // Blank parts are dropped, so no extra spaces appear.
        existing.isBlank() -> next.trim()
        next.isBlank() -> existing.trim()
        else -> "${existing.trim()} ${next.trim()}"
    }
}
