/*
 * Turns scroll deltas into a 0..1 visible fraction: each dy is divided by travel and subtracted,
 * and being at the top resets it to 1.
 */
package com.norrovel.android.ui

class ScrollActionProgress(private val travel: Float) {
    var visibleFraction = 1f
        private set

    init {
        require(travel > 0f)
    }

    fun scroll(dy: Int, atTop: Boolean): Float {
        visibleFraction = if (!atTop) {
            (visibleFraction - dy / travel).coerceIn(0f, 1f)
        } else {
            1f
        }
        return visibleFraction
    }
}
