package com.norrovel.android.brain

/**
 * Denoised 512-sample frames with the clean VAD's speech probability for each; probabilities[i]
 * belongs to frames[i].
 */
internal class DenoisedVoiceBlock(
    val frames: List<ShortArray>,
    val probabilities: FloatArray,
)
