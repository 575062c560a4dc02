package com.norrovel.android.brain

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.norrovel.android.R
import com.norrovel.android.databinding.ItemVoiceToolResultBinding
import com.norrovel.android.databinding.ItemVoiceToolRowBinding
import com.norrovel.android.protocol.VoiceToolViewInfo
import com.norrovel.android.protocol.VoiceToolViewItemInfo

/** Compact rendering of the rows a voice tool returned. */
class VoiceToolResultView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val binding = ItemVoiceToolResultBinding.inflate(LayoutInflater.from(context), this, true)

    fun bind(view: VoiceToolViewInfo, openItem: (VoiceToolViewItemInfo) -> Unit) {
        binding.title.text = view.title
        binding.count.text = view.items.size.toString()
        // Clears earlier rows so the view can be rebound without rows piling up.
        binding.rows.removeAllViews()
        view.items.forEachIndexed { index, item ->
            binding.rows.addView(ItemVoiceToolRowBinding.inflate(LayoutInflater.from(context), binding.rows, false).also { row ->
                row.bind(item, openItem)
            }.root)
            // Dividers go only between rows, with none after the last.
            if (index < view.items.lastIndex) binding.rows.addView(divider())
        }
        // An empty result hides the title and count as well.
        visibility = if (view.items.isEmpty()) GONE else VISIBLE
    }

    fun clear() {
        binding.rows.removeAllViews()
        visibility = GONE
    }

    private fun divider(): View = View(context).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.line))
        // Roughly one dp in whole pixels, never below 1 px, so screens with density below 1 still
        // draw a line.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.density.toInt().coerceAtLeast(1)).apply {
            marginStart = context.dp(10)
            marginEnd = context.dp(10)
        }
    }
}
