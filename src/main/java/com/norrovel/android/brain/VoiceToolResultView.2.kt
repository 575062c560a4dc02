package com.norrovel.android.brain

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import androidx.core.view.isVisible
import com.norrovel.android.R
import com.norrovel.android.databinding.ItemVoiceToolRowBinding
import com.norrovel.android.protocol.VoiceToolViewItemInfo
import java.util.Locale

fun ItemVoiceToolRowBinding.bind(
    item: VoiceToolViewItemInfo,
    openItem: (VoiceToolViewItemInfo) -> Unit
) {
    title.text = item.title
    // A blank detail falls back to the subtitle, and a blank subtitle leaves the summary hidden.
    val rowSummary = item.detail?.takeIf { it.isNotBlank() }
        ?: item.subtitle?.takeIf { it.isNotBlank() }
    summary.text = rowSummary.orEmpty()
    summary.isVisible = summary.text.isNotBlank()

    // A zero or negative timestamp counts as absent, and then the status text takes the trailing
    // slot.
    val relativeTime = item.timestamp
        ?.takeIf { it > 0L }
        ?.let {
            DateUtils.getRelativeTimeSpanString(
                it,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            ).toString()
        }
    trailing.text = relativeTime ?: item.status.orEmpty()
    trailing.isVisible = trailing.text.isNotBlank()
    statusDot.isVisible = !item.status.isNullOrBlank()
    // The background is set even when the dot is hidden; a null or unknown status maps to the idle
    // drawable.
    statusDot.setBackgroundResource(statusDotDrawable(item.status))
    chevron.isVisible = item.isOpenable
    root.isClickable = item.isOpenable
    root.isFocusable = item.isOpenable
    // Passing null clears any handler left from an earlier bind, so a non-openable row never opens
    // an item.
    root.setOnClickListener(
        if (item.isOpenable) {
            View.OnClickListener { openItem(item) }
        } else {
            null
        }
    )
}

private fun statusDotDrawable(status: String?): Int {
    return when (status?.lowercase(Locale.ROOT)) {
        "done", "completed", "sent", "dispatched", "active", "working" -> R.drawable.status_dot_active
        "failed", "error", "missing" -> R.drawable.status_dot_error
        else -> R.drawable.status_dot_idle
    }
}

/**
 * The result is truncated, not rounded: 10 at density 2.75 gives 27, not 28.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
