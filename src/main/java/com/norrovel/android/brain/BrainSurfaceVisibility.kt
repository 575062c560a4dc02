/*
 * Decides which surface shows: an active call hides both the timeline and the empty state;
 * otherwise exactly one of them shows, depending on whether there are items.
 */
package com.norrovel.android.brain

internal data class BrainSurfaceVisibility(
    val call: Boolean,
    val timeline: Boolean,
    val empty: Boolean,
) {
    companion object {
        fun resolve(callActive: Boolean, hasItems: Boolean): BrainSurfaceVisibility = BrainSurfaceVisibility(
            call = callActive,
            timeline = !callActive && hasItems,
            empty = !callActive && !hasItems,
        )
    }
}
