package com.norrovel.android.brain

/**
 * Kinds of audio output a call can be routed to.
 */
internal enum class CallAudioRouteKind {
    BLE_HEADSET,
    BLUETOOTH_SCO,
    HEARING_AID,
    WIRED_HEADSET,
    USB_HEADSET,
    USB_DEVICE,
    BUILTIN_SPEAKER,
    BUILTIN_EARPIECE,
    /**
     * OTHER is in neither priority list, so the policy never selects it.
     */
    OTHER,
}
