/*
 * Holds voice preferences as one immutable value, with some defaults taken from VoiceSettingsStore
 * constants and VoiceStopWords.
 */
package com.norrovel.android.brain

import com.norrovel.android.protocol.BrainModelTier

/**
 * As a data class, changes are made with copy(), and equality compares every field. The defaults
 * turn on speaker verification, speakerphone, screen wake and noise filtering, and leave silent
 * mode, boundary learning and adaptive turn control off.
 */
data class VoiceSettings(
    val silentMode: Boolean = false,
    val silentModelTier: BrainModelTier = BrainModelTier.ADVANCED,
    val interactionMode: VoiceInteractionMode = VoiceInteractionMode.CONTINUOUS,
    val wakeWord: String = "你好小桥",
    val stopWords: List<String> = VoiceStopWords.DEFAULT,
    val boundaryLearningEnabled: Boolean = false,
    val adaptiveTurnControl: Boolean = false,
    val sendKeyword: String = VoiceSettingsStore.DEFAULT_SEND_KEYWORD,
    val playbackRate: Float = VoiceSettingsStore.DEFAULT_PLAYBACK_RATE,
    val provider: VoiceProviderPreference = VoiceProviderPreference.BAILIAN,
    val speakerVerificationEnabled: Boolean = true,
    val speakerphoneEnabled: Boolean = true,
    val keepScreenAwake: Boolean = true,
    val noiseFilterEnabled: Boolean = true,
    val noiseSensitivity: VoiceNoiseSensitivity = VoiceNoiseSensitivity.CONSERVATIVE,
    val technicalTerms: List<String> = VoiceSettingsStore.DEFAULT_TECHNICAL_TERMS
)
