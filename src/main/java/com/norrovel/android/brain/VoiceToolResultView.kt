/*
 * Renders a tool's result as a titled card with an item count and one inflated row per item,
 * separated by thin dividers. bind rebuilds all rows on every call and hides the card when there
 * are no items, while clear empties and hides it. Each row takes its summary, trailing text and
 * status dot from its item. A row is tappable only when its item is openable, and then the
 * supplied callback receives that item.
 */
package com.norrovel.android.brain

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.norrovel.android.R
import com.norrovel.android.databinding.ItemVoiceToolResultBinding
import com.norrovel.android.databinding.ItemVoiceToolRowBinding
import com.norrovel.android.protocol.VoiceToolViewInfo
import com.norrovel.android.protocol.VoiceToolViewItemInfo
import java.util.Locale

/** Compact rendering of the rows a voice tool returned. */
class VoiceToolResultView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val binding = ItemVoiceToolResultBinding.inflate(LayoutInflater.from(context), this, true)

    fun bind(view: VoiceToolViewInfo, openItem: (VoiceToolViewItemInfo) -> Unit) {
        binding.title.text = view.title
        binding.count.text = view.items.size.toString()
        binding.rows.removeAllViews()
        view.items.forEachIndexed { index, item ->
            binding.rows.addView(ItemVoiceToolRowBinding.inflate(LayoutInflater.from(context), binding.rows, false).also { row ->
                row.bind(item, openItem)
            }.root)
            // Dividers go only between rows, never after the last one.
            if (index < view.items.lastIndex) binding.rows.addView(divider())
        }
        visibility = if (view.items.isEmpty()) GONE else VISIBLE
    }

    fun clear() {
        binding.rows.removeAllViews()
        visibility = GONE
    }

    private fun divider(): View = View(context).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.line))
        // The divider is about one physical pixel tall (density truncated) and never less than 1.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.density.toInt().coerceAtLeast(1)).apply {
            marginStart = context.dp(10)
            marginEnd = context.dp(10)
        }
    }
}

fun ItemVoiceToolRowBinding.bind(
    item: VoiceToolViewItemInfo,
    openItem: (VoiceToolViewItemInfo) -> Unit
) {
    title.text = item.title
    // A non-blank detail wins over subtitle. With neither, the summary line is hidden.
    val rowSummary = item.detail?.takeIf { it.isNotBlank() }
        ?: item.subtitle?.takeIf { it.isNotBlank() }
    summary.text = rowSummary.orEmpty()
    summary.isVisible = summary.text.isNotBlank()

    // Timestamps of zero or below are treated as absent. A positive one is shown relative to now
    // at minute resolution, abbreviated, and takes the trailing slot ahead of status.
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
    // The dot is hidden for a blank status, although a drawable is still assigned. Unrecognized
    // values get the idle dot.
    statusDot.isVisible = !item.status.isNullOrBlank()
    statusDot.setBackgroundResource(statusDotDrawable(item.status))
    chevron.isVisible = item.isOpenable
    root.isFocusable = item.isOpenable
    root.setOnClickListener(
        if (item.isOpenable) {
            View.OnClickListener { openItem(item) }
        } else {
            null
        }
    )
    // Set after the listener because setOnClickListener marks the view clickable even when passed
    // null.
    root.isClickable = item.isOpenable
}

private fun statusDotDrawable(status: String?): Int {
    // Lowercased with the ROOT locale, so matching ignores case and does not depend on the device
    // language.
    return when (status?.lowercase(Locale.ROOT)) {
        "done", "completed", "sent", "dispatched", "active", "working" -> R.drawable.status_dot_active
        "failed", "error", "missing" -> R.drawable.status_dot_error
        else -> R.drawable.status_dot_idle
    }
}

/**
 * Converts dp to pixels, truncating. For example, 10 dp at density 2.75 gives 27.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
