/*
 * Highlights code for a language chosen from its file path, with the theme fixed by night mode at
 * construction. Results are memoized in an LRU cache keyed by language and code.
 */
package com.norrovel.android.review

import android.content.Context
import android.content.res.Configuration
import android.util.LruCache

internal class ReviewSyntaxHighlighter(context: Context) {
    private val prism = ReviewPrismFactory.create(
        (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
    )
    private val cache = LruCache<String, CharSequence>(CACHE_SIZE)

    fun highlight(path: String, code: String): CharSequence {
        val language = ReviewLanguage.forPath(path) ?: return code
        // The NUL separator keeps language and code from running into each other in the key.
        val key = "$language\u0000$code"
        cache.get(key)?.let { return it }
        // Falls back to the plain code when highlighting fails.
        val result = try {
            prism.highlight(language, code)
        } catch (e: Throwable) {
            code
        }
        // Fallback results are cached too, so a failing input is not retried.
        cache.put(key, result)
        return result
    }

    private companion object {
        const val CACHE_SIZE = 768
    }
}
