/*
 * Turns a chat transcript into a notification title and body. It takes the last user message as
 * the prompt and the latest non-blank assistant reply after it as the answer. The title, clean and
 * bounded helpers are also called on their own; bounded always runs clean first, so every result
 * has escape sequences and control characters removed.
 */
package com.norrovel.android.notifications

import com.norrovel.android.protocol.AgentChatBlock
import com.norrovel.android.protocol.AgentChatMessage

data class AgentNotificationContent(
    val title: String,
    val body: String,
) {
    companion object {
        /**
         * Largest body length in characters, counting the trailing ellipsis.
         */
        const val BODY_LIMIT = 4_000

        fun fromTranscript(
            messages: List<AgentChatMessage>,
            fallbackTitle: String,
        ): AgentNotificationContent? {
            val userIndex = messages.indexOfLast { it.role == "user" }
            // A transcript with no user message gives no notification.
            if (userIndex < 0) return null
            val prompt = messages[userIndex].prose()
            // Latest non-empty assistant reply after the prompt, from the same turn when both carry a turn id
            val answer = messages.drop(userIndex + 1)
                .lastOrNull {
                    it.role == "assistant" &&
                        it.prose().isNotBlank() &&
                        (
                            messages[userIndex].turnId == null ||
                            it.turnId == null ||
                            messages[userIndex].turnId == it.turnId
                        )
                }
                ?.prose()
                .orEmpty()
            if (answer.isBlank()) {
                // Neither prompt nor reply gives null; a prompt without a reply gives a title with
                // an empty body.
                return if (prompt.isBlank()) null
                else AgentNotificationContent(title(prompt, fallbackTitle), "")
            }
            return AgentNotificationContent(title(prompt, fallbackTitle), bounded(answer, BODY_LIMIT))
        }

        /**
         * Tries the value first, then the cleaned fallback, then "NorroVel", and caps the result
         * at 120 characters; for example "## Fix build\nmore" gives "Fix build".
         */
        fun title(value: String, fallback: String): String {
            // First non-blank line, without leading markdown heading/list/quote markers
            val candidate = clean(value).lineSequence()
                .firstOrNull { it.isNotBlank() }
                ?.trim()
                ?.trimStart('#', ' ', '*', '>')
                ?.takeIf { it.isNotBlank() }
                ?: clean(fallback).ifBlank { "NorroVel" }
            return bounded(candidate, 120)
        }

        fun clean(value: String): String {
            // Strips ANSI CSI escape sequences and control characters other than newline and tab
            return value.replace("\r\n", "\n")
                .replace(Regex("\u001B\\[[0-?]*[ -/]*[@-~]"), "")
                .filter { it == '\n' || it == '\t' || !it.isISOControl() }
                .trim()
        }

        /**
         * Example: "abcdefgh" with limit 5 keeps "abcd" and adds "…", giving exactly 5 characters;
         * if text[3] is a high surrogate, only "abc" is kept.
         */
        fun bounded(value: String, limit: Int): String {
            val text = clean(value)
            if (text.length <= limit) return text
            // Leave room for the ellipsis and avoid splitting a surrogate pair
            var end = limit - 1
            if (Character.isHighSurrogate(text[end - 1])) end--
            return text.substring(0, end).trimEnd() + "…"
        }

        /**
         * Only Text blocks count, joined by blank lines; other block types add nothing.
         */
        private fun AgentChatMessage.prose(): String {
            return clean(blocks.filterIsInstance<AgentChatBlock.Text>().joinToString("\n\n") { it.text })
        }
    }
}
