/*
 * Parses a user-entered list of stop phrases and checks whether a transcript ends with one of
 * them. When it does, it returns that phrase together with the text spoken before it. Both the
 * phrases and the transcript are compared after NFKC folding, lowercasing and trimming, so width
 * and case variants match.
 */
package com.norrovel.android.brain

import java.text.Normalizer
import java.util.Locale

internal object VoiceStopWords {
    val DEFAULT = listOf("Over", "说完了")

    private val trailingPunctuation = Regex("""[\s，。！？,.!?；;：:]+$""")

    /**
     * Splits on ASCII or full-width commas and semicolons and on line breaks. Duplicates are
     * judged after normalizing, so of "Over" and "over" only the first is kept. Throws
     * IllegalArgumentException if fewer than one or more than five phrases remain, or if any
     * phrase is not 2–24 Han letters, Latin letters or spaces.
     */
    fun parse(value: String): List<String> {
        val words = value.split(Regex("""[,，;；\n\r]+"""))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { normalize(it) }
        require(words.size in 1..5) { "请设置 1–5 个停止词 / Set 1–5 stop phrases" }
        require(words.all { it.matches(Regex("""[\p{IsHan}A-Za-z ]{2,24}""")) }) {
            "停止词请使用 2–24 个中英文字母 / Use 2–24 Chinese or English characters"
        }
        return words
    }

    /**
     * Longer phrases are tried first, so a shorter phrase that ends a longer one cannot win.
     * Example: "Turn off lights, over." becomes "turn off lights, over", matches "Over", and
     * yields precedingText "turn off lights". "hangover" is rejected because 'g' comes right
     * before the phrase.
     */
    fun match(text: String, words: List<String>): Match? {
        val spoken = trailingPunctuation.replace(normalize(text), "")
        return words.sortedByDescending { it.length }.firstNotNullOfOrNull { word ->
            val normalized = normalize(word)
            if (!spoken.endsWith(normalized)) return@firstNotNullOfOrNull null
            // A latin stop word must not be the tail of a longer latin word.
            val startsAfterBoundary = spoken.length == normalized.length ||
                normalized.firstOrNull() !in 'a'..'z' ||
                spoken[spoken.length - normalized.length - 1] !in 'a'..'z'
            if (!startsAfterBoundary) return@firstNotNullOfOrNull null
            Match(
                keyword = word,
                precedingText = trailingPunctuation.replace(
                    spoken.substring(0, spoken.length - normalized.length),
                    ""
                )
            )
        }
    }

    private fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .trim()

    data class Match(val keyword: String, val precedingText: String)
}
