package com.norrovel.android.brain

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import java.util.Locale
import java.util.UUID

/**
 * Screen that runs the voice call with the remote brain over NorrovelClient and receives its
 * events as the client listener.
 */
class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityBrainBinding
    private lateinit var speaker: BrainSpeaker
    private var client: NorrovelClient? = null
    private var started: Boolean = false
    private var connected: Boolean = false
    private var brainReady: Boolean = false
    private var pendingRequestId: String? = null
    @Volatile private var transcriptionRequestId: String? = null
    private val wakeSession = VoiceWakeSession()
    @Volatile private var voiceRemoteReady: Boolean = false
    @Volatile private var voiceInterruptionPending: Boolean = false
    private val handler = Handler(Looper.getMainLooper())
    private var voiceCapture: OnDeviceVoiceCapture? = null
    /**
     * The outbox is capped at 64 * 1024 * 1024 = 67,108,864 bytes of queued voice audio.
     */
    private val voiceAudioOutbox = VoiceAudioOutbox(64 * 1024 * 1024)
    private var voiceCaptureId: String? = null
    private val voiceConversation = VoiceConversation()
    private val globalCallLaunchGate = GlobalCallLaunchGate()
    private val voiceBargeInGate = VoiceBargeInGate()
    private lateinit var realtimePlayer: RealtimePcmPlayer
    private lateinit var callAudioSession: CallAudioSession
    private var voiceTextOnly: Boolean = false
    private var activeVoiceProvider: String? = null
    private var activeVoiceModel: String? = null
    private var voiceConnectLatencyMs: Int = 0
    @Volatile private var voiceDbgFrames: Long = 0
    @Volatile private var voiceDbgCapturedBytes: Long = 0
    @Volatile private var voiceDbgSentBytes: Long = 0
    @Volatile private var omniResponding: Boolean = false
    private var omniReplyDraft: String = ""
    private var voiceModelsLoading: Boolean = false
    private var voiceQueueFullNotified: Boolean = false
    private var imageImporting: Boolean = false
    private var bypassOverlayPermissionOnce: Boolean = false
    private var imageAttachment: BrainImageAttachment? = null
    private lateinit var imageAttachmentStore: BrainImageAttachmentStore
    @Volatile private var voiceSettings = VoiceSettings()
    private var voiceDraft: String = ""
    /**
     * Insertion-ordered so pending speech and syntheses are kept in the order they were queued.
     */
    private val pendingSpeechIds: MutableSet<String> = LinkedHashSet()
    private val pendingSyntheses: MutableMap<String, PendingSynthesis> = LinkedHashMap()
    private val microphonePermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startVoiceInput()
        }
    private val overlayPermission: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (Settings.canDrawOverlays(this)) startVoiceInput()
        }
    /**
     * startRemoteVoiceSession removes this runnable first, so at most one restart stays queued.
     */
    private val restartVoiceRemote = Runnable { startRemoteVoiceSession() }
    /**
     * Reposts itself every 500 ms until removed; callers remove it before posting so only one loop
     * runs.
     */
    private val voiceDebugTicker = object : Runnable {
        override fun run() {
            renderVoiceDebug()
            handler.postDelayed(this, 500L)
        }
    }

    private fun updateImageAttachmentUi() {
        val attachment = imageAttachment
        val count = attachment?.assets?.size ?: 0
        binding.attachmentButton.text = when {
            imageImporting -> getString(R.string.brain_images_importing)
            count > 0 -> getString(R.string.brain_images_selected, count)
            else -> getString(R.string.brain_images)
        }
        // Attaching is blocked while a request is pending as well as during import.
        binding.attachmentButton.isEnabled = !imageImporting && pendingRequestId == null
        binding.voiceAttachButton.isEnabled = !imageImporting
        binding.voiceAttachButton.contentDescription = if (count > 0) {
            getString(R.string.brain_images_selected, count)
        } else {
            getString(R.string.brain_attach_images)
        }
        // Publish the count only while this screen owns the call or no call is active.
        if (VoiceCallOwnership.shared.owns(this) || !VoiceCallUiState.current().active) {
            VoiceCallUiState.attachmentCount = count
        }
    }

    private fun acceptFloatingAttachment(attachment: BrainImageAttachment) {
        imageAttachment = attachment
        imageImporting = false
        // During a call the attachment is marked used and pushed to the remote session straight
        // away.
        if (voiceConversation.active) {
            imageAttachmentStore.markUsed(attachment.actionId)
            sendVoiceImageAttachmentUpdate(attachment)
        }
        updateImageAttachmentUi()
    }

    private fun discardImageAttachment() {
        if (imageAttachment == null) return
        imageAttachmentStore.discardCurrent()
        imageAttachment = null
        if (voiceConversation.active) {
            sendVoiceImageAttachmentUpdate(null)
        }
        updateImageAttachmentUi()
    }

    private fun sendVoiceImageAttachmentUpdate(attachment: BrainImageAttachment?) {
        // Without an open remote session there is nothing to update, so nothing is sent; a null
        // attachment is sent as an explicit removal.
        val requestId = transcriptionRequestId ?: return
        client?.sendControl(
            "t" to "brain_voice_image_attachment",
            "requestId" to requestId,
            "imageAttachment" to attachment?.toWireMap(),
        )
    }

    /**
     * Each gate either returns or shows a prompt; the permission callbacks call this method again,
     * so every check runs afresh after a grant.
     */
    private fun startVoiceInput() {
        getDictation().cancel()
        if (voiceConversation.active) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // Cancelling the overlay dialog sets the bypass and re-enters, so the dialog is skipped
        // exactly once; it is cleared again below.
        if (!Settings.canDrawOverlays(this) && !bypassOverlayPermissionOnce) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.voice_overlay_permission_title)
                .setMessage(R.string.voice_overlay_permission_detail)
                .setPositiveButton(R.string.voice_overlay_permission_allow) { _, _ ->
                    overlayPermission.launch(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    bypassOverlayPermissionOnce = true
                    startVoiceInput()
                }
                .show()
            return
        }
        bypassOverlayPermissionOnce = false
        if (!ensureWakeBoundaryModel(voiceSettings.interactionMode)) return
        if (voiceSettings.speakerVerificationEnabled &&
            VoiceProfileStore(this).load() == null
        ) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.voice_profile_title)
                .setMessage(R.string.brain_voice_profile_required)
                .setPositiveButton(R.string.voice_profile_record) { _, _ ->
                    startActivity(VoiceProfileActivity.intent(this))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        // Drop any reply still playing or waiting to be synthesized.
        speaker.stop()
        // Speech ids belonging to pending syntheses are removed before the map is cleared, since
        // clearing first would leave those ids in pendingSpeechIds.
        for (synthesis in pendingSyntheses.values) {
            pendingSpeechIds.remove(synthesis.messageId)
        }
        pendingSyntheses.clear()
        voiceTextOnly = false
        // Another owner taking the call stops this conversation with the reason it supplies.
        VoiceCallOwnership.shared.acquire(this) { reason ->
            stopVoiceConversation(reason)
        }
        VoiceCallUiState.setSurfaceVisible(this, true)
        callAudioSession.start(
            voiceSettings.speakerphoneEnabled,
            voiceSettings.interactionMode == VoiceInteractionMode.CONTINUOUS,
        )
        VoiceCallSpeakerController.attach(callAudioSession)
        voiceConversation.start()
        wakeSession.start(voiceSettings.interactionMode, SystemClock.elapsedRealtime())
        // Removing before posting keeps a repeated start from running two ticker loops.
        handler.removeCallbacks(wakeTicker)
        handler.post(wakeTicker)
        imageAttachment?.let { imageAttachmentStore.markUsed(it.actionId) }
        renderTextReplyButton()
        renderSpeakerphoneButton()
        voiceQueueFullNotified = false
        VoiceCallUiState.active = true
        // If the overlay service cannot start, everything started above (ownership, audio session,
        // conversation, wake ticker) is torn down through stopVoiceConversation.
        try {
            VoiceCallOverlayService.start(this)
        } catch (exception: RuntimeException) {
            stopVoiceConversation("overlay_service_start_failed")
            Snackbar.make(
                binding.root,
                R.string.voice_overlay_permission_denied,
                Snackbar.LENGTH_LONG,
            ).show()
            return
        }
        updateKeepScreenAwake()
        beginListening()
    }

    private fun acceptLaunchIntent(intent: Intent?) {
        val externalRequest = intent?.action == "com.norrovel.android.action.GLOBAL_CALL"
        val internalRequest = intent?.getBooleanExtra(
            "com.norrovel.android.extra.START_GLOBAL_CALL",
            false,
        ) == true
        if (externalRequest || internalRequest) {
            globalCallLaunchGate.request()
            // The action and extra are cleared once the request is recorded, so this same intent
            // handled again does not request another call.
            intent?.action = null
            intent?.removeExtra("com.norrovel.android.extra.START_GLOBAL_CALL")
        }
    }

    private fun maybeStartGlobalCall() {
        if (globalCallLaunchGate.consumeIfReady(true, voiceConversation.active)) {
            startVoiceInput()
        }
    }

    private fun openSideButtonSettings() {
        try {
            // This vendor settings action may have no handler; the generic voice input settings
            // are the fallback.
            startActivity(Intent("com.samsung.android.intent.action.SIDE_KEY_DOUBLE_PRESS_SETTINGS"))
        } catch (exception: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
        }
    }

    private fun setSpeakerphoneEnabled(enabled: Boolean) {
        if (!voiceConversation.active) return
        val outcome = VoiceCallSpeakerController.set(this, enabled)
        // When the route change is not applied, re-rendering puts the toggle back to the actual
        // state.
        if (!outcome.applied) {
            renderSpeakerphoneButton()
            Snackbar.make(
                binding.root,
                R.string.voice_call_speaker_unavailable,
                Snackbar.LENGTH_LONG,
            ).show()
            return
        }
        // Reload the stored settings so the button reflects them.
        voiceSettings = VoiceSettingsStore(this).load()
        renderSpeakerphoneButton()
    }

    private fun renderSpeakerphoneButton() {
        // During a call the button shows the live audio route; otherwise it shows the stored
        // preference.
        val enabled = if (voiceConversation.active) {
            callAudioSession.isSpeakerphoneEnabled
        } else {
            voiceSettings.speakerphoneEnabled
        }
        binding.voiceSpeakerButton.isChecked = enabled
        binding.voiceSpeakerButton.contentDescription = getString(
            if (enabled) R.string.voice_call_speaker_on else R.string.voice_call_speaker_off,
        )
    }

    private fun ensureCallAudioRoute() {
        if (!voiceConversation.active) return
        callAudioSession.ensureRoute()
        renderSpeakerphoneButton()
    }

    private fun beginListening() {
        // Does nothing until the activity is started, so a call begun earlier waits here.
        if (!voiceConversation.active || !started) return
        voiceDbgFrames = 0
        voiceDbgCapturedBytes = 0
        voiceDbgSentBytes = 0
        noteVoiceEvent("通话开始")
        activeVoiceProvider = null
        activeVoiceModel = null
        voiceConnectLatencyMs = 0
        renderVoiceProviderStatus()
        recordVoiceDiagnostic("call_started")
        handler.removeCallbacks(voiceDebugTicker)
        handler.post(voiceDebugTicker)
        // Any reply still playing is cut off before listening starts.
        speaker.stop()
        realtimePlayer.interrupt()
        omniResponding = false
        voiceInterruptionPending = false
        voiceBargeInGate.onListening()
        voiceDraft = ""
        omniReplyDraft = ""
        showVoiceCall()
        showVoiceState(
            if (connected && brainReady) R.string.brain_voice_connecting else R.string.brain_voice_offline,
            VoiceLevelView.Mode.CONNECTING,
        )
        startLocalVoiceCapture()
        startRemoteVoiceSession()
        updateComposerState()
    }

    private fun startRemoteVoiceSession() {
        handler.removeCallbacks(restartVoiceRemote)
        // Outside the ACTIVE wake state, no remote session is opened; an active call shows the
        // standby view instead.
        if (wakeSession.state != VoiceWakeSession.State.ACTIVE) {
            if (voiceConversation.active) showWakeStandby()
            return
        }
        // A non-null transcriptionRequestId means a remote session is already open or pending, so
        // this returns rather than starting a second one.
        if (!voiceConversation.active || !connected || !brainReady || transcriptionRequestId != null) {
            if (voiceConversation.active && (!connected || !brainReady)) showVoiceOfflineQueue()
            return
        }
        callAudioSession.setStandby(false)
        // Each remote session gets a fresh request id, and the outbox starts a new remote session
        // to match.
        val requestId = UUID.randomUUID().toString()
        transcriptionRequestId = requestId
        voiceRemoteReady = false
        voiceAudioOutbox.beginNewRemoteSession()
        val message = mutableListOf<Pair<String, Any?>>(
            "t" to "brain_voice_start",
            "requestId" to requestId,
            "locale" to Locale.getDefault().toLanguageTag(),
            "sendKeyword" to voiceSettings.sendKeyword,
            "mode" to "call",
            "workflow" to if (voiceTextOnly) "silent" else "standard",
            "modelTier" to voiceSettings.silentModelTier.wireValue,
            "outputMode" to if (voiceTextOnly) "text" else "voice",
            "provider" to voiceSettings.provider.wireValue,
            "technicalTerms" to voiceSettings.technicalTerms,
        )
        // The attachment key is added only when one exists, whereas a mid-call update sends null
        // to remove it.
        imageAttachment?.let { message.add("imageAttachment" to it.toWireMap()) }
        noteVoiceEvent("发起远端会话")
        recordVoiceDiagnostic(
            "remote_start_requested",
            mapOf("preference" to voiceSettings.provider.wireValue),
        )
        // A null client or a failed send both count as failure: the request id is cleared so a
        // later restart can open a new session, and the call shows the offline queue instead.
        if (client?.sendControl(*message.toTypedArray()) != true) {
            transcriptionRequestId = null
            voiceRemoteReady = false
            showVoiceOfflineQueue()
        } else {
            showVoiceState(R.string.brain_voice_connecting, VoiceLevelView.Mode.CONNECTING)
        }
    }
    private fun startLocalVoiceCapture() {
        // Skipped while a capture exists or models are still loading, so a second call here cannot
        // start a parallel capture.
        if (voiceCapture != null || voiceModelsLoading) return
        val captureId = UUID.randomUUID().toString()
        // The id is recorded before the models load.
        voiceCaptureId = captureId
        ensureVoiceModels(captureId)
    }
}
