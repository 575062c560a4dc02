/*
 * Holds three speaker-route flags: enabled, call active and applied.
 */
package com.norrovel.android.brain

data class VoiceSpeakerRouteResult(
    val enabled: Boolean,
    val callActive: Boolean,
    val applied: Boolean,
)
