package com.norrovel.android.brain

/**
 * Picks an audio output for an active call. With [speakerRequested] only the built-in speaker is
 * considered. Otherwise [currentTopPriority] wins when it is an external kind and still available;
 * then external priority (BLE → SCO → hearing aid → wired → USB → USB device), then the
 * preferred built-in (speaker if [speakerFallback], else earpiece), then any built-in,
 * else no route.
 */
internal object CallAudioRoutePolicy {
    private val externalPriority = listOf(
        CallAudioRouteKind.BLE_HEADSET,
        CallAudioRouteKind.BLUETOOTH_SCO,
        CallAudioRouteKind.HEARING_AID,
        CallAudioRouteKind.WIRED_HEADSET,
        CallAudioRouteKind.USB_HEADSET,
        CallAudioRouteKind.USB_DEVICE,
    )

    fun select(
        available: List<CallAudioRouteKind>,
        currentTopPriority: CallAudioRouteKind?,
        speakerRequested: Boolean,
        speakerFallback: Boolean,
    ): CallAudioRouteKind? {
        if (speakerRequested) {
            // No fallback here: with no built-in speaker available the result is null.
            return CallAudioRouteKind.BUILTIN_SPEAKER.takeIf { it in available }
        }
        // An external current route stays even when a higher-priority external one is available. A
        // built-in current route is not kept.
        if (currentTopPriority != null && currentTopPriority in externalPriority && currentTopPriority in available) return currentTopPriority
        externalPriority.firstOrNull { it in available }?.let { return it }
        val local = if (speakerFallback) CallAudioRouteKind.BUILTIN_SPEAKER
        else CallAudioRouteKind.BUILTIN_EARPIECE
        if (local in available) return local
        // For example, speakerFallback with only the earpiece available still yields the earpiece.
        return listOf(CallAudioRouteKind.BUILTIN_SPEAKER, CallAudioRouteKind.BUILTIN_EARPIECE)
            .firstOrNull { it in available }
    }
}
