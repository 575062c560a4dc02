/*
 * Ends a voice turn by sending silent 16-bit PCM audio, then committing.
 */
package com.norrovel.android.brain

object VoiceSemanticEndpoint {
    private const val SAMPLE_RATE = 16_000
    private const val SILENCE_DURATION_MS = 1_600
    /**
     * 16,000 samples × 2 bytes × 1.6 s gives 51,200 zero bytes.
     */
    private val silencePcm16 = ByteArray(SAMPLE_RATE * 2 * SILENCE_DURATION_MS / 1_000)

    fun finishAfterFilteredBackground(sendAudio: (ByteArray) -> Unit, commit: () -> Unit) {
        sendAudio(silencePcm16)
        commit()
    }
}
