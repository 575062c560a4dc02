/*
 * Creates a fresh NorrovelVoiceInteractionSession for each session request, with this service as
 * its context, and ignores the args bundle.
 */
package com.norrovel.android.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class NorrovelVoiceInteractionSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession =
        NorrovelVoiceInteractionSession(this)
}
