/*
 * Message type name and key strings used in voice presentation updates, including a screen capture
 * action.
 */
package com.norrovel.android.protocol

object VoicePresentationProtocol {
    const val UPDATE = "brain_voice_presentation"

    const val OVERLAY = "overlay"
    const val FOREGROUND = "foreground"
    const val SYSTEM_REMINDERS = "systemReminders"
    const val SCREEN_CAPTURE_ACTION = "screen.capture"

}
