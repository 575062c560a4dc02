/*
 * Shrinks and fades an action view as a RecyclerView scrolls down and grows it back on scrolling
 * up or reaching the top. Each scroll's dy goes to ScrollActionProgress, whose 0..1 fraction
 * becomes scale and alpha. Below 0.25 the view stops taking clicks and hides from accessibility,
 * and at 0 it turns invisible once the animation ends.
 */
package com.norrovel.android.ui

import android.view.View
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView

class ScrollActionBehavior(private val action: View) : RecyclerView.OnScrollListener() {
    /**
     * Hiding fully takes 112dp of scrolling: at density 2 that is 224px, so a dy of 56 removes a
     * quarter.
     */
    private val visibility = ScrollActionProgress(112f * action.resources.displayMetrics.density)
    private val interpolator = FastOutSlowInInterpolator()
    private var target = 1f

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy == 0 || recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) return
        val atTop = !recyclerView.canScrollVertically(-1)
        target = visibility.scroll(dy, atTop)

        if (target > 0f) action.isVisible = true
        action.isClickable = target > 0.25f
        action.importantForAccessibility = if (target > 0.25f) {
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        // Cancelling lets the newest target take over a running animation; the end action reads
        // the target field when it runs, so it sees the latest target.
        action.animate().cancel()
        action.animate()
            .scaleX(target).scaleY(target).alpha(target)
            .setInterpolator(interpolator).setDuration(140)
            .withEndAction { if (target == 0f) action.isInvisible = true }
            .start()
    }
}
