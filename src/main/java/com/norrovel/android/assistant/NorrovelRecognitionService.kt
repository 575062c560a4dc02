package com.norrovel.android.assistant

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * [RecognitionService] that rejects every listening request with a client error;
 * it never captures audio.
 */
class NorrovelRecognitionService : RecognitionService() {
    /**
     * Every request fails at once with ERROR_CLIENT. Listening never starts, so stop and cancel
     * have nothing to release.
     */
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback) {
        listener.error(SpeechRecognizer.ERROR_CLIENT)
    }

    override fun onStopListening(listener: Callback) = Unit
    override fun onCancel(listener: Callback) = Unit
}
