/*
 * Turns markdown chat text into plain speakable text and picks a speech locale for it. The order
 * of the replacements matters: images must be rewritten before links, or the link pattern would
 * leave a stray "!".
 */
package com.norrovel.android.brain

import java.util.Locale

internal object BrainSpeechText {
    private val fencedCode = Regex("```[\\s\\S]*?```")
    private val markdownImage = Regex("!\\[([^]]*)]\\([^)]*\\)")
    private val markdownLink = Regex("\\[([^]]+)]\\([^)]*\\)")
    private val bareUrl = Regex("https?://\\S+")
    private val markdownPunctuation = Regex("(^|\\s)[#>*_~-]+(?=\\s)")
    private val whitespace = Regex("\\s+")
    private val han = Regex("[\\p{IsHan}]")

    fun normalize(text: String, maxCharacters: Int = 800): String = text
        .replace(fencedCode, " code block ")
        .replace(markdownImage, "$1")
        .replace(markdownLink, "$1")
        .replace(bareUrl, "")
        .replace('`', ' ')
        .replace(markdownPunctuation, "$1")
        .replace(whitespace, " ")
        .trim()
        .take(maxCharacters)

    /**
     * A single Han character anywhere selects Simplified Chinese; all other text, including other
     * scripts, gets US English.
     */
    fun localeFor(text: String): Locale = if (han.containsMatchIn(text)) {
        Locale.SIMPLIFIED_CHINESE
    } else {
        Locale.US
    }
}
