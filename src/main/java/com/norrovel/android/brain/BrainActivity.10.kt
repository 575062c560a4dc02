package com.norrovel.android.brain

import android.os.Build
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.norrovel.android.R
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityBrainBinding
    private lateinit var callAudioSession: CallAudioSession
    private var client: NorrovelClient? = null
    private var timelineHasItems = false
    private var voiceCapture: OnDeviceVoiceCapture? = null
    private var voiceListening = false
    @Volatile private var voiceSettings = VoiceSettings()
    private var activeVoiceProvider: String? = null
    private var activeVoiceModel: String? = null
    private var voiceConnectLatencyMs: Int = 0
    private val wakeSession = VoiceWakeSession()
    /**
     * The outbox limit passed is 64 × 1024 × 1024 = 67,108,864.
     */
    private val voiceAudioOutbox = VoiceAudioOutbox(64 * 1024 * 1024)
    private val voiceStatusCaptionState = VoiceStatusCaptionState()
    private val voiceConversation = VoiceConversation()

    @Volatile private var transcriptionRequestId: String? = null

    private fun showVoiceState(
        label: Int,
        state: VoiceLevelView.Mode,
    ) {
        binding.voiceCallPanel.contentDescription = getString(label)
        binding.voiceCallLevel.setMode(state)
        // Only the activity that owns the call updates the shared call UI state; other instances
        // change only their own views.
        if (VoiceCallOwnership.shared.owns(this)) VoiceCallUiState.setMode(state)
    }

    private fun showVoiceOfflineQueue() {
        if (!voiceConversation.active) return
        // While waiting for the wake word, going offline shows standby rather than the offline
        // queue.
        if (wakeSession.state == VoiceWakeSession.State.WAITING) {
            showWakeStandby()
            return
        }
        showVoiceState(R.string.brain_voice_offline, VoiceLevelView.Mode.CONNECTING)
        voiceStatusCaptionState.showOffline()
        // The caption shows how many turns are waiting in the outbox.
        binding.voiceBrainCaption.text = getString(R.string.brain_voice_offline_queueing, voiceAudioOutbox.pendingTurnCount)
        binding.voiceBrainCaption.visibility = View.VISIBLE
    }

    private fun showVoiceDraft(text: String) {
        binding.voiceUserCaption.text = text.ifBlank {
            getString(R.string.voice_call_waiting_caption)
        }
    }

    private fun finishTranscriptionForSend(requestId: String) {
        voiceListening = false
        // Capture is stopped before the finish control is sent, so no audio follows it; the
        // request id is cleared afterwards.
        voiceCapture?.stop()
        voiceCapture = null
        client?.sendControl(
            "t" to "brain_transcribe_finish",
            "requestId" to requestId,
        )
        transcriptionRequestId = null
        binding.voiceCallLevel.clear()
    }

    private fun showVoiceCall() {
        binding.voiceUserCaption.setText(R.string.voice_call_waiting_caption)
        voiceStatusCaptionState.clear(); binding.voiceBrainCaption.text = ""; binding.voiceBrainCaption.visibility = View.GONE
        clearVoiceToolView()
        renderVoiceProviderStatus(); renderVoiceCall()
    }
    private fun renderConversationSurface() {
        val visibility =
            BrainSurfaceVisibility.resolve(
                voiceConversation.active,
                timelineHasItems,
            )
        binding.voiceCallPanel.visibility = if (visibility.call) View.VISIBLE else View.GONE
        binding.timeline.visibility = if (visibility.timeline) View.VISIBLE else View.GONE
        binding.emptyState.visibility = if (visibility.empty) View.VISIBLE else View.GONE
    }

    private fun renderVoiceCall() {
        val visible = voiceConversation.active
        renderConversationSurface()
        binding.voiceInteractionMode.setText(interactionModeLabel(voiceSettings.interactionMode))
        binding.voiceProviderStatus.visibility = if (visible) View.VISIBLE else View.GONE
        binding.toolbar.visibility = if (visible) View.GONE else View.VISIBLE
        binding.connectionBar.visibility = if (visible) View.GONE else View.VISIBLE
        binding.topDivider.visibility = if (visible) View.GONE else View.VISIBLE
        binding.bottomDivider.visibility = if (visible) View.GONE else View.VISIBLE
        binding.composerPanel.visibility = if (visible) View.GONE else View.VISIBLE
        binding.root.setBackgroundColor(ContextCompat.getColor(this, if (visible) R.color.voice_stage_background else R.color.paper))
        // Bars appear and disappear here, so insets are applied again to re-lay out the root.
        ViewCompat.requestApplyInsets(binding.root)
        window.statusBarColor = ContextCompat.getColor(this, if (visible) android.R.color.transparent else R.color.paper)

        window.navigationBarColor = ContextCompat.getColor(this, if (visible) android.R.color.transparent else R.color.navigation_bar)
        // The contrast and divider setters need newer APIs, so older devices keep only the colours
        // set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = !visible
            window.navigationBarDividerColor = if (visible) android.graphics.Color.TRANSPARENT else ContextCompat.getColor(this, R.color.navigation_bar)
        }
        val controller = WindowCompat.getInsetsController(window, binding.root)
        controller.isAppearanceLightStatusBars = !visible && resources.getBoolean(R.bool.light_system_bars)
        // Navigation bar icons are light in both modes.
        controller.isAppearanceLightNavigationBars = false
        updateKeepScreenAwake()
    }

    private fun renderVoiceProviderStatus(responseLatencyMs: Int? = null) {
        // A missing or blank model name is shown as a dash.
        val model = activeVoiceModel.orEmpty().ifBlank { "—" }
        val latency = responseLatencyMs ?: voiceConnectLatencyMs
        // A provider reported as active takes precedence over the saved preference.
        val selectedProvider = activeVoiceProvider ?: voiceSettings.provider.wireValue
        binding.voiceProviderStatus.text = when (selectedProvider) {
            "bailian" -> getString(R.string.voice_provider_compact_bailian)
            "volcengine" -> getString(R.string.voice_provider_compact_volcengine)
            else -> getString(R.string.voice_provider_compact_auto)
        }
        // The detailed description needs a confirmed provider; otherwise it reads as still
        // connecting.
        binding.voiceProviderStatus.contentDescription = when (activeVoiceProvider) {
            "volcengine" -> getString(R.string.voice_provider_active_volcengine, model, latency)
            "bailian" -> getString(R.string.voice_provider_active_bailian, model, latency)
            else -> getString(R.string.voice_provider_connecting, voiceProviderDisplayName(selectedProvider))
        }
    }

    private fun showVoiceProviderMenu() {
        val selectedProvider = voiceSettings.provider
        PopupMenu(this, binding.voiceProviderStatus).apply {
            VoiceProviderPreference.entries.forEachIndexed { index, provider ->
                menu.add(0, index + 1, index, voiceProviderDisplayName(provider.wireValue)).apply {
                    isCheckable = true
                    isChecked = provider == selectedProvider
                }
            }
            setOnMenuItemClickListener { item ->
                val provider = VoiceProviderPreference.entries.getOrNull(item.itemId - 1) ?: return@setOnMenuItemClickListener false
                switchVoiceProvider(provider)
                true
            }
        }.show()
    }

    private fun interactionModeLabel(mode: VoiceInteractionMode): Int =
        when (mode) {
            VoiceInteractionMode.CONTINUOUS -> R.string.voice_mode_continuous
            VoiceInteractionMode.WAKE_WORD -> R.string.voice_mode_wake_word
        }

    private fun showVoiceInteractionMenu() {
        PopupMenu(this, binding.voiceInteractionMode).apply {
            VoiceInteractionMode.entries.forEachIndexed { index, mode ->
                menu.add(0, index, index, interactionModeLabel(mode)).apply {
                    isCheckable = true
                    isChecked = voiceSettings.interactionMode == mode
                }
            }
            setOnMenuItemClickListener { item ->
                VoiceInteractionMode.entries.getOrNull(item.itemId)?.let { switchVoiceInteractionMode(it) }
                true
            }
        }.show()
    }

    private fun switchVoiceInteractionMode(mode: VoiceInteractionMode) {
        // Without the wake-boundary model, the mode is not saved and the preparation panel is
        // shown instead.
        if (!ensureWakeBoundaryModel(mode)) return
        // The wake session and remote session are closed before the new mode is saved, so a
        // running call restarts cleanly under the new mode.
        wakeSession.stop()
        closeWakeRemoteSession()
        voiceSettings = VoiceSettingsStore(this).setInteractionMode(mode)
        // Outside an active call, the mode is only saved; nothing is started.
        if (voiceConversation.active) {
            wakeSession.start(mode, SystemClock.elapsedRealtime())
            callAudioSession.setStandby(mode == VoiceInteractionMode.WAKE_WORD)
            if (mode == VoiceInteractionMode.WAKE_WORD) showWakeStandby() else startRemoteVoiceSession()
        }
        renderVoiceCall()
    }

    private fun ensureWakeBoundaryModel(mode: VoiceInteractionMode): Boolean {
        // Only wake-word mode needs the boundary model; continuous mode always passes.
        if (mode != VoiceInteractionMode.WAKE_WORD || BoundaryModelFiles(this).isReady) return true
        showWakeBoundaryPreparation()
        return false
    }

    private fun showWakeBoundaryPreparation() {
        binding.boundaryPreparation.visibility = View.VISIBLE
        // Readiness is checked again on each tap, so a finished download lets the same button
        // switch to wake-word mode.
        binding.boundaryPrepareButton.setOnClickListener {
            if (BoundaryModelFiles(this).isReady) {
                binding.boundaryPreparation.visibility = View.GONE
                switchVoiceInteractionMode(VoiceInteractionMode.WAKE_WORD)
                startVoiceInput()
            } else {
                downloadWakeBoundaryModel()
            }
        }
        binding.boundaryContinuousButton.setOnClickListener {
            binding.boundaryPreparation.visibility = View.GONE
            switchVoiceInteractionMode(VoiceInteractionMode.CONTINUOUS)
            startVoiceInput()
        }
    }

}
