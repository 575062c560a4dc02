package com.norrovel.android.brain

/**
 * Pure rules for the call overlay: show it only during a call while the app is not in the
 * foreground and overlays are allowed; keep it during a call if the foreground call UI is
 * confirmed visible or the overlay is attached.
 */
internal object VoiceOverlayPolicy {
    fun shouldShow(
        callActive: Boolean,
        appForeground: Boolean,
        overlayAllowed: Boolean,
    ): Boolean = callActive && !appForeground && overlayAllowed

    fun canRetain(
        callActive: Boolean,
        foregroundCallUiVisibilityConfirmed: Boolean,
        callOverlayAttached: Boolean,
    ): Boolean = callActive && (foregroundCallUiVisibilityConfirmed || callOverlayAttached)
}
