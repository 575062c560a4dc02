package com.norrovel.android.brain

import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.ControlMessage
import java.util.UUID
import java.util.concurrent.Executors

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityBrainBinding
    private var client: NorrovelClient? = null
    private var started = false
    private var connected = false
    @Volatile private var transcriptionRequestId: String? = null
    private var voiceTurnRequestId: String? = null
    private var voiceCompletionMessageId: String? = null
    private var voiceTextOnly = false
    @Volatile private var voiceSettings = VoiceSettings()
    private var activeVoiceProvider: String? = null
    private var activeVoiceModel: String? = null
    private val wakeSession = VoiceWakeSession()
    @Volatile private var voiceRemoteReady = false
    @Volatile private var voiceInterruptionPending = false
    @Volatile private var omniResponding = false
    @Volatile private var voiceDbgSentBytes = 0L
    private var voiceConnectLatencyMs = 0
    private var boundaryPreviousUser = ""
    private var boundaryPreviousAssistant = ""
    private lateinit var speaker: BrainSpeaker
    private lateinit var realtimePlayer: RealtimePcmPlayer
    private lateinit var callAudioSession: CallAudioSession
    private lateinit var voiceToolCue: VoiceToolCue
    private val handler = Handler(Looper.getMainLooper())
    private val voiceModelExecutor = Executors.newSingleThreadExecutor()
    private val boundaryDownloadExecutor = Executors.newSingleThreadExecutor()
    private var boundaryDownloadRunning = false
    /**
     * The outbox is built with a bound of 64 * 1024 * 1024 = 67,108,864.
     */
    private val voiceAudioOutbox = VoiceAudioOutbox(64 * 1024 * 1024)
    private val voiceStatusCaptionState = VoiceStatusCaptionState()
    private val voiceConversation = VoiceConversation()
    private val voiceBargeInGate = VoiceBargeInGate()
    private val pendingSpeechIds = mutableSetOf<String>()
    private val pendingSyntheses = mutableMapOf<String, PendingSynthesis>()

    private fun downloadWakeBoundaryModel() {
        // The flag is only read and written on the main thread, so a second tap cannot start a
        // parallel download.
        if (boundaryDownloadRunning) return
        boundaryDownloadRunning = true
        binding.boundaryPrepareButton.isEnabled = false
        binding.boundaryPreparationStatus.text = getString(R.string.voice_boundary_prepare_progress, 0)
        val files = BoundaryModelFiles(applicationContext)
        boundaryDownloadExecutor.execute {
            var lastPercent = -1
            // runCatching turns any install failure into the failed status. The button is
            // re-enabled either way.
            val result = runCatching {
                files.install { percent ->
                    if (percent == lastPercent) return@install
                    lastPercent = percent
                    runOnUiThread {
                        // Progress can arrive after the activity is destroyed, so views are
                        // touched only while it is alive.
                        if (!isDestroyed) {
                            binding.boundaryPreparationStatus.text = getString(
                                R.string.voice_boundary_prepare_progress,
                                percent
                            )
                        }
                    }
                }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                boundaryDownloadRunning = false
                binding.boundaryPrepareButton.isEnabled = true
                binding.boundaryPrepareButton.setText(
                    if (result.isSuccess) R.string.voice_boundary_prepare_start
                    else R.string.voice_boundary_prepare_download
                )
                binding.boundaryPreparationStatus.text = getString(
                    if (result.isSuccess) R.string.voice_boundary_prepare_ready
                    else R.string.voice_boundary_prepare_failed
                )
            }
        }
    }

    private fun closeWakeRemoteSession() {
        val requestId = transcriptionRequestId
        // The id is captured and then cleared, so brain_voice_stop is sent only when a session
        // existed.
        transcriptionRequestId = null
        voiceRemoteReady = false
        if (requestId != null) {
            client?.sendControl("t" to "brain_voice_stop", "requestId" to requestId)
        }
        voiceAudioOutbox.clear()
        // Pending callbacks are removed so a scheduled restart cannot reopen the session that was
        // just closed.
        handler.removeCallbacks(restartVoiceRemote)
        handler.removeCallbacks(restorePotentialSpeechPlayback)
        realtimePlayer.interrupt()
        speaker.stop()
        voiceToolCue.stopActivity()
        omniResponding = false
        voiceInterruptionPending = false
        voiceBargeInGate.onListening()
        activeVoiceProvider = null
        activeVoiceModel = null
    }

    private fun parkForWakeWord() {
        wakeSession.park()
        closeWakeRemoteSession()
        callAudioSession.isStandby = true
        recordVoiceDiagnostic("local_wake_standby", mapOf("sentBytes" to voiceDbgSentBytes))
        showWakeStandby()
    }

    fun sealWakeInput() {
        // Append silence to the queued input, then commit it.
        val silentChunk = ByteArray(64_000)
        voiceAudioOutbox.offerAudio(silentChunk)
        voiceAudioOutbox.offerCommit()
    }

    private fun finishWakeInput(localTranscript: String?) {
        // This does nothing unless a conversation is active and the wake session is DRAINING.
        if (!voiceConversation.active || wakeSession.state != VoiceWakeSession.State.DRAINING) return
        flushVoiceAudioOutbox()
        recordVoiceDiagnostic(
            "local_input_stopped",
            mapOf("detector" to if (localTranscript == null) "privacy_timeout" else "sensevoice-2024-stop-v1")
        )
        // Only input closed with a transcript is stored as a MANUAL_END example.
        if (localTranscript != null) {
            val example = VoiceBoundaryLearningStore.Example(
                UUID.randomUUID().toString(),
                VoiceBoundaryLearningStore.Label.MANUAL_END,
                boundaryPreviousUser,
                boundaryPreviousAssistant,
                localTranscript,
                "sensevoice-2024-stop-v1"
            )
            voiceModelExecutor.execute {
                // The write runs off the main thread, and store failures are swallowed.
                runCatching { VoiceBoundaryLearningStore(applicationContext).record(example) }
            }
        }
        binding.voiceUserCaption.setText(R.string.voice_boundary_input_closed)
        // Standby is entered only once nothing is still playing or being generated.
        if (!omniResponding && !realtimePlayer.hasPendingOutput()) {
            callAudioSession.isStandby = true
            showVoiceState(R.string.voice_boundary_input_closed, VoiceLevelView.Mode.WAITING_WAKE)
        }
    }

    private fun showWakeStandby() {
        showVoiceState(R.string.voice_wake_standby, VoiceLevelView.Mode.WAITING_WAKE)
        binding.voiceUserCaption.text = getString(R.string.voice_wake_hint, voiceSettings.wakeWord)
        binding.voiceProviderStatus.setText(R.string.voice_wake_local)
        val remote = voiceStatusCaptionState.clearOfflineForRemoteReady()
        if (remote) {
            binding.voiceBrainCaption.text = ""
            binding.voiceBrainCaption.isVisible = false
        }
    }

    private fun switchVoiceProvider(provider: VoiceProviderPreference) {
        if (provider == voiceSettings.provider) return
        voiceSettings = VoiceSettingsStore(this).setProvider(provider)
        renderVoiceProviderStatus()
        // The new provider is saved and shown even when idle. The remote session restarts only
        // during an active conversation.
        if (!voiceConversation.active) return
        // The stop is sent with the old id before it is cleared, so the server can end that
        // session.
        transcriptionRequestId?.let { requestId ->
            client?.sendControl("t" to "brain_voice_stop", "requestId" to requestId)
        }
        transcriptionRequestId = null
        voiceRemoteReady = false
        activeVoiceProvider = null
        activeVoiceModel = null
        voiceConnectLatencyMs = 0
        realtimePlayer.interrupt()
        speaker.stop()
        renderVoiceProviderStatus()
        showVoiceState(R.string.brain_voice_connecting, VoiceLevelView.Mode.CONNECTING)
        startRemoteVoiceSession()
    }

    private fun voiceProviderDisplayName(provider: String): String {
        val resource = when (provider) {
            "bailian" -> R.string.voice_provider_bailian
            "volcengine" -> R.string.voice_provider_volcengine
            else -> R.string.voice_provider_auto
        }
        return getString(resource)
    }

    private fun recordVoiceDiagnostic(event: String, fields: Map<String, Any?> = emptyMap()) {
        // The provider actually in use takes precedence over the saved preference.
        val provider = activeVoiceProvider ?: voiceSettings.provider.wireValue
        VoiceDiagnostics.record(
            this,
            event,
            transcriptionRequestId,
            provider,
            fields
        )
        // The diagnostic is always recorded locally but is sent to the server only while
        // connected.
        if (!connected) return
        client?.sendControl(
            "t" to "brain_voice_diagnostic",
            "event" to event,
            "provider" to provider,
            "fields" to fields,
            *(transcriptionRequestId?.let { arrayOf<Pair<String, Any?>>("requestId" to it) } ?: emptyArray())
        )
    }

    private fun updateKeepScreenAwake() {
        val shouldKeepAwake = SilentModePolicy.keepAwake(
            voiceSettings.keepScreenAwake,
            started,
            voiceConversation.active || dictation.active,
            activeSilentRequest() != null
        )
        if (shouldKeepAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun speak(messageId: String, text: String): Boolean {
        if (!connected) return false
        val requestId = UUID.randomUUID().toString()
        val spoken = BrainSpeechText.normalize(text)
        // "== true" maps a null client to false.
        val sent = client?.sendControl(
            "t" to "brain_synthesize",
            "requestId" to requestId,
            "text" to spoken,
            "locale" to BrainSpeechText.localeFor(text).toLanguageTag()
        ) == true
        // Only sent requests are tracked, so results are matched to a message id.
        if (sent) pendingSyntheses[requestId] = PendingSynthesis(messageId)
        return sent
    }

    private fun handleSynthesisResult(message: ControlMessage) {
        val requestId = message.string("requestId") ?: return
        // remove() returns null for an unknown or already handled requestId, so a duplicate result
        // is ignored.
        val pending = pendingSyntheses.remove(requestId) ?: return
        // In text-only mode the audio is dropped, and every pending synthesis is abandoned, not
        // just this one.
        if (voiceTextOnly && voiceConversation.active) {
            pendingSpeechIds.remove(pending.messageId)
            finishPendingSpeechSilently()
            return
        }
        val audio = message.bytes("data")
        val error = message.string("error")
        // An error, missing audio or a failed play are all handled the same way. If the failed
        // message was the turn's completion, the conversation stops.
        if (error != null || audio == null || !speaker.play(pending.messageId, audio)) {
            pendingSpeechIds.remove(pending.messageId)
            if (pending.messageId == voiceCompletionMessageId) stopVoiceConversation()
            Snackbar.make(binding.root, R.string.brain_tts_unavailable, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun finishPendingSpeechSilently() {
        pendingSyntheses.values.forEach { pendingSpeechIds.remove(it.messageId) }
        pendingSyntheses.clear()
        // Turn ids are cleared and listening resumed only when a completion message was
        // outstanding.
        if (voiceCompletionMessageId == null) return
        voiceCompletionMessageId = null
        voiceTurnRequestId = null
        // speechFinished() runs before the started and connected checks, so it is evaluated even
        // when listening cannot resume.
        if (voiceConversation.speechFinished() && started && connected) beginListening()
    }

    private fun handleVoiceFailure(message: String) {
        stopVoiceConversation()
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    private fun markVoiceRemoteUnavailable(message: String) {
        voiceRemoteReady = false
        transcriptionRequestId = null
        voiceAudioOutbox.beginNewRemoteSession()
        if (!voiceConversation.active) return
        showVoiceOfflineQueue()
        binding.voiceBrainCaption.text = message
        // Failures whose message contains "not configured" (any case) are not retried. Other
        // failures schedule one restart after 3 seconds, and clearing first keeps only one restart
        // pending.
        if (!message.contains("not configured", ignoreCase = true)) {
            handler.removeCallbacks(restartVoiceRemote)
            handler.postDelayed(restartVoiceRemote, 3_000)
        }
    }

    private fun spokenPreferenceKey(): String {
        // A blank hostId gives the key "spoken:default".
        val hostId = SettingsStore.load(this).hostId.ifBlank { "default" }
        return "spoken:$hostId"
    }

    private fun loadSpokenMessageIds(): Set<String> =
        getSharedPreferences("brain_preferences", MODE_PRIVATE)
            .getStringSet(spokenPreferenceKey(), emptySet())
            ?.toSet()
            ?: emptySet()

}
