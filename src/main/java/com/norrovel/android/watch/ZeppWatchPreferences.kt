/*
 * Decides from user switches whether a session status should raise a watch notification.
 */
package com.norrovel.android.watch

import java.util.Locale

data class ZeppWatchPreferences(
    val notifyAttention: Boolean = true,
    val notifyFailure: Boolean = true,
    val notifyCompletion: Boolean = true,
    val confirmVoiceBeforeSend: Boolean = true,
) {
    /**
     * Case is ignored, so "FAILED" uses notifyFailure. Any unlisted status is refused.
     */
    fun allows(status: String): Boolean = when (status.lowercase(Locale.US)) {
        "waiting", "approval", "blocked" -> notifyAttention
        "failed", "error" -> notifyFailure
        "done" -> notifyCompletion
        else -> false
    }
}
