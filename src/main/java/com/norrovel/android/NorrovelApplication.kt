package com.norrovel.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.norrovel.android.brain.VoiceAppVisibility
import com.norrovel.android.brain.VoiceCallOwnership
import com.norrovel.android.brain.VoiceCallUiState
import com.norrovel.android.brain.VoiceOverlayPolicy

/**
 * Counts started activities process-wide to report foreground / background on
 * [VoiceAppVisibility], and while a voice call is active periodically checks whether any call
 * surface is still visible, stopping the call when [VoiceOverlayPolicy] says it cannot be retained.
 *
 * The switch to background only happens after a [BACKGROUND_DEBOUNCE_MS] grace window with no
 * re-start. A generation token guards it, so a quick `onActivityStopped` → `onActivityStarted`
 * hand-off between activities never leaves the state spuriously backgrounded.
 */
class NorrovelApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * All members are used only on the main looper, so the counters and flags need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var startedActivities = 0
    private var backgroundGeneration = 0
    private var visibilityCheckScheduled = false
    /**
     * The flag is cleared first so that a re-schedule from this run or from the listener can post
     * again.
     */
    private val verifyCallVisibility = Runnable {
        visibilityCheckScheduled = false
        val state = VoiceCallUiState.current()
        if (!state.active) return@Runnable
        val canRetain = VoiceOverlayPolicy.canRetain(
            callActive = true,
            foregroundCallUiVisibilityConfirmed =
                VoiceAppVisibility.isForeground && state.surfaceVisible,
            callOverlayAttached = state.overlayVisible,
        )
        if (!canRetain) VoiceCallOwnership.shared.stopActive("no_visible_call_surface")
        // State is read again because stopActive may have ended the call. Polling continues every
        // 500 ms only while a call stays active.
        if (VoiceCallUiState.current().active) scheduleVisibilityCheck()
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        VoiceCallUiState.addListener { state ->
            if (!state.active) {
                // Ending the call cancels any pending check and resets the flag, so the next call
                // schedules a fresh one.
                handler.removeCallbacks(verifyCallVisibility)
                visibilityCheckScheduled = false
            } else {
                scheduleVisibilityCheck()
            }
        }
    }

    private fun scheduleVisibilityCheck() {
        // At most one check is ever pending, so repeated listener callbacks never stack posts.
        if (visibilityCheckScheduled) return
        visibilityCheckScheduled = true
        handler.postDelayed(verifyCallVisibility, 500)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities += 1
        // Bumping the generation invalidates any background switch still waiting from
        // onActivityStopped.
        backgroundGeneration += 1
        VoiceAppVisibility.setForeground(true)
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped so an unmatched stop cannot push the count below zero.
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        if (startedActivities != 0) return
        backgroundGeneration += 1
        val generation = backgroundGeneration
        // After 300 ms the switch applies only if no activity has started since. The count must
        // still be zero and the generation unchanged.
        handler.postDelayed({
            if (startedActivities == 0 && generation == backgroundGeneration) {
                VoiceAppVisibility.setForeground(false)
            }
        }, BACKGROUND_DEBOUNCE_MS)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private companion object {
        const val BACKGROUND_DEBOUNCE_MS = 300L
    }
}
