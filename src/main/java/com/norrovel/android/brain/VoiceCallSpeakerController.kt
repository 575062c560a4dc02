/*
 * Forwards speakerphone requests to the attached call audio session; all three methods synchronize
 * on the object.
 */
package com.norrovel.android.brain

import android.content.Context
import android.util.Log

internal object VoiceCallSpeakerController {
    private const val TAG = "NorrovelAudio"

    @Volatile
    private var activeSession: CallAudioSession? = null

    @Synchronized
    fun attach(session: CallAudioSession) {
        activeSession = session
    }

    @Synchronized
    fun detach(session: CallAudioSession) {
        // A detach from a session that has since been replaced leaves the newer session attached.
        if (activeSession === session) activeSession = null
    }

    @Synchronized
    fun set(context: Context, enabled: Boolean): VoiceSpeakerRouteResult {
        val session = activeSession
        // With no active session, applied is true, so the preference is still saved and the
        // requested value is reported.
        val applied = session?.setSpeakerphoneEnabled(enabled) ?: true
        if (applied) VoiceSettingsStore(context).setSpeakerphoneEnabled(enabled)
        val actual = session?.isSpeakerphoneEnabled ?: enabled
        Log.i(TAG, "speaker requested=$enabled actual=$actual active=${session != null} applied=$applied")
        return VoiceSpeakerRouteResult(enabled = actual, callActive = session != null, applied = applied)
    }
}
