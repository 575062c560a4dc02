package com.norrovel.android.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionService

/**
 * Voice interaction service that opens a session when the assistant is launched from the keyguard.
 */
class NorrovelVoiceInteractionService : VoiceInteractionService() {
    override fun onLaunchVoiceAssistFromKeyguard() {
        // Uses empty args and zero flags; the session itself launches the call activity.
        showSession(Bundle.EMPTY, 0)
    }
}
