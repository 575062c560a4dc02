/*
 * Whenever the system shows this voice session, it launches BrainActivity's global call intent and
 * then hides the session straight away.
 */
package com.norrovel.android.assistant

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import com.norrovel.android.brain.BrainActivity

internal class NorrovelVoiceInteractionSession(context: Context) : VoiceInteractionSession(context) {
    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        val intent = BrainActivity.globalCallIntent(context)
        // startAssistantActivity exists only from API 26, so older releases use a plain context
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startAssistantActivity(intent)
        else context.startActivity(intent)
        hide()
    }
}
