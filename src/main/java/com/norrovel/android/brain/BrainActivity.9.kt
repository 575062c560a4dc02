package com.norrovel.android.brain

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.norrovel.android.R
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.VoiceToolViewInfo

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    companion object {
        /**
         * Caps queued voice audio at 64 * 1024 * 1024 = 67,108,864 bytes.
         */
        private const val VOICE_AUDIO_OUTBOX_BYTES = 64 * 1024 * 1024

        // Called when queued voice audio could not be sent because the connection dropped.
        private fun onOutboxConnectionLost(activity: BrainActivity, requestId: String) {
            activity.noteVoiceEvent("发送失败: 连接断开")
            // The event is always noted, but the failure is shown only for the current request
            // while the conversation is active, so a dropped send from an earlier session never
            // ends the current one.
            if (activity.transcriptionRequestId != requestId || !activity.voiceConversation.active) return
            activity.showConnectionFailure(activity.getString(R.string.disconnected))
        }
    }

    private lateinit var binding: ActivityBrainBinding
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var realtimePlayer: RealtimePcmPlayer
    @Volatile private var voiceSettings = VoiceSettings()
    @Volatile private var transcriptionRequestId: String? = null
    private val wakeSession = VoiceWakeSession()
    private var boundaryPreviousUser = ""
    private var boundaryPreviousAssistant = ""
    @Volatile private var voiceRemoteReady = false
    @Volatile private var omniResponding = false
    @Volatile private var voiceInterruptionPending = false
    private var voiceTextOnly = false
    private var voiceDraft = ""
    private var omniReplyDraft = ""
    private var activeVoiceProvider: String? = null
    private var activeVoiceModel: String? = null
    private var voiceConnectLatencyMs = 0
    private val voiceBargeInGate = VoiceBargeInGate()
    private val voiceAudioOutbox = VoiceAudioOutbox(VOICE_AUDIO_OUTBOX_BYTES)
    private lateinit var voiceToolCue: VoiceToolCue
    private val voiceStatusCaptionState = VoiceStatusCaptionState()
    private val restorePotentialSpeechPlayback = Runnable { restoreVoiceStateAfterRejectedSpeech() }
    private val voiceConversation = VoiceConversation()

    private fun handleRealtimeVoiceReady(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        voiceRemoteReady = true
        activeVoiceProvider = msg.string("provider")
        activeVoiceModel = msg.string("model")
        voiceConnectLatencyMs = msg.int("connectLatencyMs") ?: 0
        noteVoiceEvent("远端就绪: ${voiceProviderDisplayName(activeVoiceProvider)}")
        renderVoiceProviderStatus()
        recordVoiceDiagnostic(
            "remote_ready",
            mapOf(
                "model" to activeVoiceModel,
                "connectLatencyMs" to voiceConnectLatencyMs,
            ),
        )
        // Audio queued while the remote was not ready is sent only now. Readiness is set first so
        // the status shown next is the listening state, not the offline queue.
        flushVoiceAudioOutbox()
        showListeningStatus()
    }

    private fun handleRealtimeTranscript(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        val text = msg.string("text")?.trim().orEmpty()
        if (text.isEmpty()) return
        noteVoiceEvent("转写: ${text.take(14)}")

        if (msg.boolean("final") != true) {
            voiceDraft = text
            showVoiceDraft(voiceDraft)
            return
        }

        // The outbox is acknowledged before it is flushed, and only on final transcripts. Interim
        // transcripts never release queued audio.
        voiceAudioOutbox.acknowledgeTranscript()
        flushVoiceAudioOutbox()
        // Keeps only the last 1000 characters as the user boundary.
        boundaryPreviousUser = text.takeLast(1000)
        voiceDraft = text
        // A final transcript is accepted user speech: drop any reply audio still queued.
        realtimePlayer.interrupt()
        omniResponding = false
        voiceInterruptionPending = false
        showVoiceDraft(voiceDraft)
        voiceConversation.transcriptionSent()
        showVoiceState(R.string.brain_voice_waiting, VoiceLevelView.Mode.THINKING)
    }

    private fun handleRealtimeAudio(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        // Reply audio is dropped while an interruption is pending or in text-only mode.
        if (voiceInterruptionPending || voiceTextOnly) return
        val data = msg.bytes("data") ?: return
        // Falls back to 24,000 Hz when the message has no sample rate.
        val sampleRate = msg.int("sampleRate") ?: 24_000
        if (!realtimePlayer.enqueue(data, sampleRate)) {
            handleVoiceFailure(getString(R.string.brain_voice_audio_failed))
        }
    }

    private fun handleRealtimeText(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        val delta = msg.string("text").orEmpty()
        // A final message replaces the accumulated deltas instead of adding to them. For example,
        // deltas "Hel" and "lo" followed by a final " Hello " leave "Hello".
        omniReplyDraft = if (msg.boolean("final") == true) {
            delta.trim()
        } else {
            omniReplyDraft + delta
        }
        // Only the last 96 characters are shown. A blank draft leaves the caption as it was.
        val preview = omniReplyDraft.trim().takeLast(96)
        if (preview.isNotEmpty()) {
            voiceStatusCaptionState.showContent()
            binding.voiceBrainCaption.text = preview
            binding.voiceBrainCaption.isVisible = true
        }
    }

    private fun handleRealtimeStatus(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        when (msg.string("status")) {
            "listening" -> {
                // The assistant boundary must be captured before the drafts are cleared further
                // down. Otherwise the finished reply would be lost.
                if (omniReplyDraft.isNotBlank()) {
                    boundaryPreviousAssistant = omniReplyDraft.takeLast(1000)
                }
                wakeSession.responseFinished(omniReplyDraft.isNotBlank(), SystemClock.elapsedRealtime())
                noteVoiceEvent("远端聆听中")
                // Cancels any scheduled restore so it cannot override the state set here.
                handler.removeCallbacks(restorePotentialSpeechPlayback)
                voiceToolCue.stopActivity()
                realtimePlayer.resumeAfterRejectedSpeech()
                omniResponding = false
                voiceInterruptionPending = false
                voiceBargeInGate.onListening()
                voiceDraft = ""
                omniReplyDraft = ""
                realtimePlayer.finishResponse()
                flushVoiceAudioOutbox()
            }
            "responding" -> {
                wakeSession.responseStarted()
                noteVoiceEvent("远端回复中")
                val latencyMs = msg.int("latencyMs")
                if (latencyMs != null) {
                    renderVoiceProviderStatus(latencyMs)
                    recordVoiceDiagnostic("response_started", mapOf("latencyMs" to latencyMs))
                }
                handler.removeCallbacks(restorePotentialSpeechPlayback)
                voiceToolCue.stopActivity()
                realtimePlayer.resumeAfterRejectedSpeech()
                omniResponding = true
                voiceInterruptionPending = false
                voiceBargeInGate.onResponseStarted()
                omniReplyDraft = ""
                // Also called here, so the waiting state is reached even if no final transcript
                // arrived before the reply.
                voiceConversation.transcriptionSent()
                showVoiceState(R.string.brain_voice_waiting, VoiceLevelView.Mode.THINKING)
            }
            "echo" -> {
                voiceInterruptionPending = false
                voiceDraft = ""
                binding.voiceUserCaption.setText(R.string.voice_call_waiting_caption)
                if (omniResponding) {
                    showVoiceState(R.string.brain_voice_speaking, VoiceLevelView.Mode.SPEAKING)
                } else {
                    showListeningStatus()
                }
            }
            "tool" -> {
                // Only the "started" phase counts as active. Any other or missing phase counts as
                // inactive.
                wakeSession.toolActivity(msg.string("toolPhase") == "started")
                recordVoiceDiagnostic(
                    "tool_" + (msg.string("toolPhase") ?: "active"),
                    mapOf("toolName" to (msg.string("toolName") ?: "unknown")),
                )
                binding.voiceCallLevel.mode = VoiceLevelView.Mode.TOOL
                VoiceCallUiState.mode = VoiceLevelView.Mode.TOOL
                // No tool cue is played in text-only mode. Any other phase stops a running cue.
                if (msg.string("toolPhase") == "started" && !voiceTextOnly) {
                    voiceToolCue.startActivity()
                } else {
                    voiceToolCue.stopActivity()
                }
                val summary = msg.string("toolSummary")?.trim().orEmpty()
                if (summary.isNotEmpty()) {
                    voiceStatusCaptionState.showContent()
                    binding.voiceBrainCaption.text = summary
                    binding.voiceBrainCaption.isVisible = true
                } else {
                    // Without a summary, the generic tool status is shown instead.
                    showVoiceState(R.string.brain_voice_using_tool, VoiceLevelView.Mode.TOOL)
                }
            }
            "notification" -> {
                if (msg.string("notificationKind") == "agent_completion" && !voiceTextOnly) {
                    voiceToolCue.playNotification()
                }
            }
        }
    }

    private fun handleRealtimeToolResult(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        val view = msg.voiceToolView() ?: return
        showVoiceToolView(view)
    }

    private fun showVoiceToolView(view: VoiceToolViewInfo) {
        binding.voiceToolResult.bind(view, ::handleVoiceToolAction)
        binding.voiceToolResultPanel.isVisible = view.items.isNotEmpty()
    }

    private fun clearVoiceToolView() {
        binding.voiceToolResult.clear()
        binding.voiceToolResultPanel.isVisible = false
    }

    private fun handleRealtimeVoiceError(msg: ControlMessage) {
        // The error is noted even when the request ID is missing or stale. Only the first 24
        // characters are kept.
        val errorPreview = msg.string("error")?.take(24) ?: "未知"
        noteVoiceEvent("远端错误: $errorPreview")
        val requestId = msg.string("requestId") ?: return
        // Unlike the other handlers, this one does not require an active conversation. An error
        // for the current request is always applied.
        if (requestId != transcriptionRequestId) return
        recordVoiceDiagnostic("remote_failed", mapOf("failure" to "host_realtime_error"))
        markVoiceRemoteUnavailable(
            msg.string("error") ?: getString(R.string.brain_voice_remote_unavailable)
        )
    }

    private fun handleRealtimeVoiceStopped(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        noteVoiceEvent("远端停止了会话")
        recordVoiceDiagnostic("remote_stopped")
        markVoiceRemoteUnavailable(getString(R.string.brain_voice_remote_unavailable))
    }

    private fun handleTranscriptionResult(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId) return

        val error = msg.string("error")
        if (error != null) {
            handleVoiceFailure(error)
            return
        }

        val text = msg.string("text")?.trim().orEmpty()
        if (text.isEmpty()) return
        if (msg.boolean("final") != true) {
            // Interim results are shown appended to the draft but not stored. Only final results
            // extend voiceDraft.
            showVoiceDraft(VoiceSendCommand.append(voiceDraft, text))
            return
        }

        val command = VoiceSendCommand.parse(text, voiceSettings.sendKeyword)
        voiceDraft = VoiceSendCommand.append(voiceDraft, command.text)
        showVoiceDraft(voiceDraft)
        if (!command.shouldSend) {
            showListeningStatus()
            return
        }

        // A send keyword with nothing accumulated is not sent. Listening continues.
        if (voiceDraft.isBlank()) {
            showListeningStatus()
            return
        }

        // The transcription is finished before the message goes out.
        finishTranscriptionForSend(requestId)
        sendMessage()
    }

    private fun showListeningStatus() {
        // DRAINING takes priority over WAITING and over remote readiness.
        if (wakeSession.state == VoiceWakeSession.State.DRAINING) {
            showVoiceState(
                R.string.voice_boundary_input_closed,
                VoiceLevelView.Mode.WAITING_WAKE,
            )
            return
        }
        if (wakeSession.state == VoiceWakeSession.State.WAITING) {
            showWakeStandby()
            return
        }
        if (voiceRemoteReady) {
            // The caption is cleared only when its state reports an offline caption to remove.
            // Content captions stay.
            if (voiceStatusCaptionState.clearOfflineForRemoteReady()) {
                binding.voiceBrainCaption.text = ""
                binding.voiceBrainCaption.isVisible = false
            }
            showVoiceState(R.string.brain_voice_listening, VoiceLevelView.Mode.LISTENING)
        } else {
            showVoiceOfflineQueue()
        }
    }

    private fun restoreVoiceStateAfterRejectedSpeech() {
        if (!voiceConversation.active) return
        // Speaking is shown while a reply is in progress or the player still has queued output.
        // Otherwise listening is shown.
        if (omniResponding || realtimePlayer.hasPendingOutput()) {
            showVoiceState(R.string.brain_voice_speaking, VoiceLevelView.Mode.SPEAKING)
        } else {
            showListeningStatus()
        }
    }

}
