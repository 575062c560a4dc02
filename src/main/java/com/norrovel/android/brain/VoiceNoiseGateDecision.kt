/*
 * Result of one observe call, with the smoothed probability and the thresholds it was compared
 * against.
 */
package com.norrovel.android.brain

internal data class VoiceNoiseGateDecision(
    val audible: Boolean,
    val opened: Boolean,
    val closed: Boolean,
    val probability: Float,
    val openThreshold: Float,
    val closeThreshold: Float,
    val noiseFloor: Float,
)
