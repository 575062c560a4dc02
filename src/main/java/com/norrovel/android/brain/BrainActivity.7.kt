package com.norrovel.android.brain

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.ExecutionForkEventInfo
import java.util.concurrent.Executors

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityBrainBinding
    private var client: NorrovelClient? = null
    private var pendingRequestId: String? = null

    @Volatile
    private var transcriptionRequestId: String? = null
    private var voiceTurnRequestId: String? = null
    private var voiceCompletionMessageId: String? = null
    private val pendingSpeechIds = mutableSetOf<String>()
    private val pendingSyntheses = mutableMapOf<String, PendingSynthesis>()
    private lateinit var speaker: BrainSpeaker
    private lateinit var callAudioSession: CallAudioSession
    private lateinit var realtimePlayer: RealtimePcmPlayer
    private lateinit var imageAttachmentStore: BrainImageAttachmentStore
    private lateinit var voiceToolCue: VoiceToolCue
    private var imageAttachment: BrainImageAttachment? = null
    private val dictationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onDictationPermission(granted)
        }
    private var voiceCapture: OnDeviceVoiceCapture? = null
    private var voiceListening = false
    private var voiceCaptureId: String? = null
    private var voiceModels: OnDeviceVoiceModels? = null
    private val voiceModelExecutor = Executors.newSingleThreadExecutor()
    private var voiceModelsLoading = false
    @Volatile
    private var voiceRemoteReady = false
    @Volatile
    private var voiceInterruptionPending = false
    @Volatile
    private var omniResponding = false
    private var voiceQueueFullNotified = false
    /**
     * Cap of 64 × 1024 × 1024 = 67,108,864 bytes of queued audio.
     */
    private val voiceAudioOutbox = VoiceAudioOutbox(64 * 1024 * 1024)
    private val voiceStatusCaptionState = VoiceStatusCaptionState()
    private val voiceConversation = VoiceConversation()
    private val voiceBargeInGate = VoiceBargeInGate()
    private val wakeSession = VoiceWakeSession()
    private var voiceDraft = ""
    private var omniReplyDraft = ""
    private var latestBrainExecutionEvents: List<ExecutionForkEventInfo> = emptyList()
    private var voiceTextOnly = false
    private var pendingWorkflow = "standard"
    @Volatile
    private var voiceSettings = VoiceSettings()
    private val handler = Handler(Looper.getMainLooper())
    private val restartVoiceRemote = Runnable { restartVoiceRemoteTask() }
    private val restorePotentialSpeechPlayback = Runnable { restorePotentialSpeechPlaybackTask() }
    private val voiceDebugTicker = object : Runnable {
        override fun run() {
            renderVoiceDebug()
            // Reposts itself every 500 ms until stopVoiceInput removes it.
            handler.postDelayed(this, 500L)
        }
    }
    private var started = false
    private var connected = false
    private var brainReady = false
    private var silentCallSupported = false
    private var silentSupported = false
    private var dictationSupported = false
    private fun stopVoiceInput() {
        handler.removeCallbacks(voiceDebugTicker)
        binding.voiceDebugStatus.text = ""
        voiceListening = false
        voiceCapture?.stop()
        voiceCapture = null
        voiceCaptureId = null
        // The host is told to stop transcribing before the id is forgotten. With no client nothing
        // is sent, but the id is still cleared.
        transcriptionRequestId?.let {
            client?.sendControl("t" to "brain_voice_stop", "requestId" to it)
        }
        transcriptionRequestId = null
        voiceRemoteReady = false
        voiceAudioOutbox.clear()
        // Pending delayed tasks are removed so a queued restart cannot reopen remote capture after
        // input stopped.
        handler.removeCallbacks(restartVoiceRemote)
        handler.removeCallbacks(restorePotentialSpeechPlayback)
        voiceQueueFullNotified = false
        omniResponding = false
        voiceInterruptionPending = false
        voiceBargeInGate.onListening()
        voiceDraft = ""
        omniReplyDraft = ""
        realtimePlayer.interrupt()
        voiceToolCue.stopActivity()
        binding.voiceCallLevel.clear()
        binding.voiceUserCaption.setText(R.string.voice_call_waiting_caption)
        voiceStatusCaptionState.clear()
        binding.voiceBrainCaption.text = ""
        binding.voiceBrainCaption.visibility = View.GONE
        clearVoiceToolView()
        binding.composerStatus.text = ""
        renderVoiceCall()
        updateComposerState()
    }
    private fun stopVoiceConversation(
        reason: String = "hangup",
        preserveImageAttachment: Boolean = false,
    ) {
        wakeSession.stop()
        handler.removeCallbacks(wakeTicker)
        // release() reports whether this activity held the shared call ownership; global UI state
        // and the overlay are torn down only in that case, so stopping here cannot end a call
        // another owner holds.
        val releasedAppOwnership = VoiceCallOwnership.shared.release(this)
        // Checked before voiceConversation.stop(), so the diagnostic is written only for a call
        // that was active when the stop began.
        if (voiceConversation.active) recordVoiceDiagnostic("call_stopped", mapOf("reason" to reason))
        voiceConversation.stop()
        voiceCompletionMessageId = null
        voiceTurnRequestId = null
        // Speech ids tied to unfinished syntheses are dropped before the map is cleared, otherwise
        // they would stay in pendingSpeechIds with nothing left to complete them.
        pendingSyntheses.values.forEach { synthesis -> pendingSpeechIds.remove(synthesis.messageId) }
        pendingSyntheses.clear()
        stopVoiceInput()
        speaker.stop()
        VoiceCallSpeakerController.detach(callAudioSession)
        callAudioSession.stop()
        if (releasedAppOwnership) {
            VoiceCallUiState.setActive(false)
            VoiceCallOverlayService.stop(this)
        }
        updateKeepScreenAwake()
        voiceTextOnly = false
        renderTextReplyButton()
        if (!preserveImageAttachment) {
            // The attachment is consumed from the store so it is not sent with a later turn.
            imageAttachment?.let { imageAttachmentStore.consume(it.actionId); imageAttachment = null }
        }
        updateImageAttachmentUi()
    }
    private fun startDictation() {
        // A second start is ignored while dictation or a voice call is already running.
        if (!started || dictation.active || voiceConversation.active) return
        if (!connected || !brainReady || !silentSupported || !dictationSupported) {
            Snackbar.make(
                binding.root,
                R.string.silent_host_required,
                Snackbar.LENGTH_LONG,
            ).show()
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Dictation resumes from onDictationPermission once the user answers.
            dictationPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // The primary UI locale is sent as a BCP 47 tag, for example "en-US".
        dictation.start(binding.composerInput.text?.toString().orEmpty(), voiceSettings,
            resources.configuration.locales[0].toLanguageTag())
    }
    /**
     * A pending request counts only when it was sent with the "silent" workflow. Otherwise the
     * latest execution events decide.
     */
    private fun activeSilentRequest(): String? =
        pendingRequestId?.takeIf { pendingWorkflow == "silent" }
            ?: SilentModePolicy.activeRequest(latestBrainExecutionEvents)
    private fun cancelSilentExecution() {
        val requestId = activeSilentRequest() ?: return
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.silent_cancel_detail)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.silent_cancel) { _, _ ->
                val sent = client?.sendControl("t" to "brain_cancel", "requestId" to requestId) == true
                if (!sent) Snackbar.make(binding.root, R.string.disconnected, Snackbar.LENGTH_LONG).show()
            }
            .show()
    }
    private fun setTextOnlyReplies(enabled: Boolean) {
        if (!voiceConversation.active) return
        // The toggle has already flipped on click, so it is reset to the current mode when
        // text-only replies are refused.
        if (enabled && !silentCallSupported) {
            binding.voiceTextButton.isChecked = voiceTextOnly
            Snackbar.make(
                binding.root,
                R.string.silent_host_required,
                Snackbar.LENGTH_LONG,
            ).show()
            return
        }
        // Same mode as now: return so capture is not restarted for nothing.
        if (enabled == voiceTextOnly) return
        // Changing delivery restarts the capture and drops any pending speech.
        stopVoiceInput()
        speaker.stop()
        finishPendingSpeechSilently()
        voiceTextOnly = enabled
        renderTextReplyButton()
        beginListening()
    }
    private fun renderTextReplyButton() {
        binding.voiceTextButton.isChecked = voiceTextOnly
        binding.voiceSilentButton.setText(
            if (voiceTextOnly) R.string.voice_silent_execution_active else R.string.voice_silent_execution,
        )
        binding.voiceTextButton.contentDescription = getString(
            if (voiceTextOnly) R.string.voice_silent_execution_active else R.string.voice_silent_execution
        )
    }
    private fun ensureVoiceModels(capture: String) {
        voiceModels?.let {
            startVoiceCapture(capture, it)
            return
        }
        // Only one load runs at a time. A request made meanwhile returns here and relies on the
        // completion check to reload for whatever capture is current then.
        if (voiceModelsLoading) return
        voiceModelsLoading = true
        voiceModelExecutor.execute {
            // A failed load is captured rather than thrown on the executor thread and reported
            // through handleVoiceFailure on the UI thread.
            val loaded = runCatching { OnDeviceVoiceModels(applicationContext) }
            // Loading state, models and capture ids are only touched on the main thread.
            runOnUiThread {
                voiceModelsLoading = false
                if (voiceCaptureId != capture || !voiceConversation.active) {
                    // The capture changed while loading: discard these models and retry for the current one.
                    loaded.getOrNull()?.close()
                    voiceCaptureId?.takeIf { voiceConversation.active }?.let(::ensureVoiceModels)
                    return@runOnUiThread
                }
                loaded.onSuccess { models ->
                    voiceModels = models
                    startVoiceCapture(capture, models)
                }.onFailure { handleVoiceFailure(it.message ?: getString(R.string.brain_voice_unavailable)) }
            }
        }
    }
}
