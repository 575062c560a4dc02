/*
 * Shows an epoch-millisecond timestamp as abbreviated relative text and rewrites it once a minute
 * while the view is attached. Setting the timestamp or attaching to a window reformats at once and
 * restarts one self-reposting refresh callback. Detaching cancels that callback, and a null
 * timestamp leaves the text empty with no refresh scheduled.
 */
package com.norrovel.android.ui

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class RelativeTimeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var timestamp: Long? = null
        set(value) {
            field = value
            updateText()
            // Removing before posting keeps a single refresh chain, so setting the timestamp
            // repeatedly does not stack callbacks that each repost every minute.
            removeCallbacks(refresh)
            if (value != null && isAttachedToWindow) postDelayed(refresh, REFRESH_INTERVAL_MS)
        }
    private val refresh = object : Runnable {
        override fun run() {
            updateText()
            postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (timestamp != null) {
            updateText()
            removeCallbacks(refresh)
            postDelayed(refresh, REFRESH_INTERVAL_MS)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(refresh)
        super.onDetachedFromWindow()
    }

    private fun updateText() {
        // The span uses minute resolution against the current clock; a null timestamp clears any
        // stale text.
        text = timestamp?.let {
            DateUtils.getRelativeTimeSpanString(
                it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )
        } ?: ""
    }

    private companion object {
        const val REFRESH_INTERVAL_MS = 60_000L
    }
}
