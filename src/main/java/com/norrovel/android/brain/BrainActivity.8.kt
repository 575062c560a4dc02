package com.norrovel.android.brain

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import java.io.IOException

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityBrainBinding
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var speaker: BrainSpeaker
    private var client: NorrovelClient? = null
    @Volatile private var transcriptionRequestId: String? = null
    private var voiceCapture: OnDeviceVoiceCapture? = null
    private val wakeSession = VoiceWakeSession()
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes of queued audio; past that, offerAudio returns false and
     * the frame is dropped.
     */
    private val voiceAudioOutbox = VoiceAudioOutbox(64 * 1024 * 1024)
    private val voiceBargeInGate = VoiceBargeInGate()
    /**
     * Limits the queue-full snackbar to one showing while this flag stays set.
     */
    private var voiceQueueFullNotified = false
    private var voiceListening = false
    private var voiceTextOnly = false
    private var voiceCaptureId: String? = null
    // Worker-read，标 @Volatile 及时可见。
    @Volatile private var voiceSettings = VoiceSettings()
    @Volatile private var voiceRemoteReady = false
    private lateinit var realtimePlayer: RealtimePcmPlayer
    // omni 播报期间标记。
    @Volatile private var omniResponding = false
    // 用户打断播报时置位，语音被拒时清除。
    @Volatile private var voiceInterruptionPending = false
    // 语音诊断计数，跨线程更新。
    @Volatile private var voiceDbgAudible = false
    @Volatile private var voiceDbgCapturedBytes = 0L
    @Volatile private var voiceDbgFrames = 0L
    @Volatile private var voiceDbgProbability = 0f
    @Volatile private var voiceDbgProbabilityPeak = 0f
    @Volatile private var voiceDbgSentBytes = 0L
    @Volatile private var voiceDbgThreshold = 0f
    private val restorePotentialSpeechPlayback = Runnable { onPotentialSpeechPlaybackTimeout() }

    private fun startVoiceCapture(captureId: String, models: OnDeviceVoiceModels) {
        val profile = VoiceProfileStore(this).load()
        val capture = OnDeviceVoiceCapture(
            models,
            profile,
            false,
            false,
            !voiceTextOnly,
            voiceSettings.noiseFilterEnabled,
            voiceSettings.noiseSensitivity,
            object : OnDeviceVoiceCapture.Listener {
            private val localGate = WakeWordCaptureGate(applicationContext, wakeSession, { voiceSettings.wakeWord }) {
                runOnUiThread {
                    if (voiceCaptureId == captureId && wakeSession.state == VoiceWakeSession.State.ACTIVE) {
                        // 唤醒词命中 → 开启远端语音会话。
                        recordVoiceDiagnostic("local_wake_detected")
                        startRemoteVoiceSession()
                    }
                }
            }
            // 本地门禁最近放行帧的 epoch；-1 表示尚未放行。
            private var frameEpoch = -1L
            // Closing checks this flag so that capture shutdown never forces the lazy monitor, and
            // its model verification, into existence just to close it.
            private var boundaryMonitorUsed = false
            private val boundaryMonitor by lazy {
                LocalBoundaryAudioMonitor(
                    {
                        val files = BoundaryModelFiles(applicationContext)
                        // A failed check throws instead of building a decoder from unverified
                        // model files.
                        if (!files.verify()) throw IllegalStateException("Local boundary model verification failed")
                        LocalBoundarySpeechDecoder(files.directory)
                    },
                    { epoch, text ->
                        if (VoiceStopWords.match(text, voiceSettings.stopWords) != null &&
                            voiceCaptureId == captureId &&
                            wakeSession.finishInput(epoch) { sealWakeInput() }
                        ) {
                            runOnUiThread { finishWakeInput(text) }
                        }
                    },
                    { err ->
                        runOnUiThread {
                            if (voiceCaptureId == captureId) {
                                handleVoiceFailure(err.message ?: "Local boundary detector failed")
                            }
                        }
                    },
                )
            }

            @Throws(IOException::class)
            override fun onLocalFrame(samples: ShortArray): Boolean {
                // Frames from a replaced capture or a stopped session are refused.
                if (voiceCaptureId != captureId || wakeSession.state == VoiceWakeSession.State.STOPPED) return false
                val epoch = localGate.accept(samples, SystemClock.elapsedRealtime())
                // A null epoch means the gate did not approve this frame; frameEpoch keeps its
                // last approved value.
                if (epoch == null) return false
                frameEpoch = epoch
                // 本地门禁放行后才进入边界识别。
                if (voiceSettings.interactionMode == VoiceInteractionMode.WAKE_WORD &&
                    BoundaryModelFiles(applicationContext).isReady()
                ) {
                    boundaryMonitorUsed = true
                    boundaryMonitor.accept(samples, epoch)
                }
                return true
            }

            override fun onCaptureClosed() {
                localGate.close()
                if (boundaryMonitorUsed) boundaryMonitor.close()
            }

            override fun takeAuthorizedPreRoll(): List<ShortArray>? = localGate.takeApprovedPreRoll()

            override fun onLevel(level: Float) {
                runOnUiThread {
                    if (voiceCaptureId != captureId) return@runOnUiThread
                    voiceDbgFrames++
                    val displayLevel = if (wakeSession.localStandby) level * 0.08f else level
                    binding.voiceCallLevel.setLevel(displayLevel)
                    VoiceCallUiState.setLevel(displayLevel)
                }
            }

            override fun onSpeechGate(audible: Boolean) { voiceDbgAudible = audible }

            override fun onSpeechProbability(probability: Float, threshold: Float) {
                voiceDbgProbability = probability
                voiceDbgThreshold = threshold
                if (probability > voiceDbgProbabilityPeak) voiceDbgProbabilityPeak = probability
            }

            override fun onSpeechDetected() {
                runOnUiThread {
                    if (voiceCaptureId == captureId && wakeSession.state == VoiceWakeSession.State.ACTIVE) {
                        recordVoiceDiagnostic(
                            "speech_candidate",
                            mapOf("vadProbability" to voiceDbgProbability, "vadThreshold" to voiceDbgThreshold),
                        )
                        // The gate decides whether playback is active enough to mute while the
                        // candidate is verified.
                        if (voiceBargeInGate.onPotentialSpeechStarted(omniResponding, realtimePlayer.hasPendingOutput())) {
                            // 先静音播放等待验证，超时后恢复。
                            realtimePlayer.muteForVerification()
                            // Removing before posting keeps a single pending restore, so repeated
                            // candidates extend the 750 ms mute window rather than stacking
                            // restores.
                            handler.removeCallbacks(restorePotentialSpeechPlayback)
                            handler.postDelayed(restorePotentialSpeechPlayback, 750L)
                        }
                        showVoiceState(R.string.brain_voice_verifying, VoiceLevelView.Mode.LISTENING)
                    }
                }
            }

            override fun onAuthorizedSpeechDetected() {
                runOnUiThread {
                    if (voiceCaptureId == captureId && wakeSession.state == VoiceWakeSession.State.ACTIVE) {
                        wakeSession.userSpeech()
                        recordVoiceDiagnostic("speech_accepted")
                        // Speech is confirmed, so the timed restore of muted playback must not
                        // fire.
                        handler.removeCallbacks(restorePotentialSpeechPlayback)
                        if (voiceBargeInGate.onAuthorizedSpeechStarted(omniResponding, realtimePlayer.hasPendingOutput())) {
                            // 确认为真人开口后打断当前播报。
                            voiceInterruptionPending = true
                            realtimePlayer.interrupt()
                            speaker.stop()
                            // Cleared so later speech events in the same reply do not interrupt
                            // again.
                            omniResponding = false
                        }
                        showListeningStatus()
                    }
                }
            }

            override fun onAuthorizedAudio(pcm16: ByteArray) {
                // Audio is forwarded only while frameEpoch still matches the wake session's
                // current input, so frames approved for an earlier or already sealed input are
                // dropped instead of leaking into the next one.
                wakeSession.forward(frameEpoch) {
                    if (voiceCaptureId != captureId) return@forward
                    if (!voiceAudioOutbox.offerAudio(pcm16)) {
                        runOnUiThread {
                            noteVoiceEvent("丢弃: 本机缓存满")
                            recordVoiceDiagnostic("audio_queue_full")
                            if (!voiceQueueFullNotified && voiceCaptureId == captureId) {
                                voiceQueueFullNotified = true
                                Snackbar.make(binding.root, R.string.brain_voice_queue_full, Snackbar.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        // Only audio the outbox accepted is counted as captured.
                        voiceDbgCapturedBytes += pcm16.size
                        flushVoiceAudioOutbox()
                    }
                }
            }

            override fun onUtteranceCommitted() {
                // If forward refuses this epoch, the commit is not queued and the UI status is
                // left untouched.
                if (!wakeSession.forward(frameEpoch) {
                    if (voiceCaptureId != captureId) return@forward
                    voiceAudioOutbox.offerCommit()
                    flushVoiceAudioOutbox()
                }) return
                runOnUiThread {
                    if (voiceCaptureId == captureId) {
                        recordVoiceDiagnostic(
                            "utterance_committed",
                            mapOf("capturedBytes" to voiceDbgCapturedBytes, "sentBytes" to voiceDbgSentBytes),
                        )
                        if (voiceRemoteReady) showListeningStatus() else showVoiceOfflineQueue()
                    }
                }
            }

            override fun onVoiceRejected() {
                runOnUiThread {
                    if (voiceCaptureId != captureId) return@runOnUiThread
                    recordVoiceDiagnostic("speech_rejected")
                    handler.removeCallbacks(restorePotentialSpeechPlayback)
                    if (voiceBargeInGate.onPotentialSpeechRejected()) {
                        // 拒绝时恢复被静音的播报。
                        realtimePlayer.resumeAfterRejectedSpeech()
                    }
                    // A rejected utterance cancels any interruption flagged for it.
                    voiceInterruptionPending = false
                    showVoiceState(R.string.brain_voice_ignored, VoiceLevelView.Mode.LISTENING)
                    // The "ignored" state stays visible for 1200 ms; the restore is skipped if a
                    // newer capture has replaced this one by then.
                    handler.postDelayed({
                        if (voiceCaptureId == captureId) restoreVoiceStateAfterRejectedSpeech()
                    }, 1200L)
                }
            }

            override fun onEnrollmentSample(embedding: FloatArray) {
                // 注册样本在此忽略。
            }

            override fun onError(message: String) {
                runOnUiThread { if (voiceCaptureId == captureId) handleVoiceFailure(message) }
            }
        })
        voiceCapture = capture
        // The capture is kept only if start() succeeds.
        voiceListening = capture.start()
        if (!voiceListening) {
            // 启动失败时释放引用。
            voiceCapture = null
            handleVoiceFailure(getString(R.string.brain_voice_unavailable))
            return
        }
        if (voiceRemoteReady) showListeningStatus() else showVoiceOfflineQueue()
    }

    private fun flushVoiceAudioOutbox() {
        // While the gate refuses to drain, or no remote session is ready, audio stays queued in
        // the outbox and is sent on a later flush.
        if (!wakeSession.canDrainAuthorizedAudio) return
        // The volatile id is read once so the audio sends, the commit and a failure all use the
        // same request.
        val requestId = transcriptionRequestId
        if (requestId == null) { noteVoiceEvent("拦截: 无远端会话(requestId=null)"); return }
        if (!voiceRemoteReady) { noteVoiceEvent("拦截: 远端未就绪(ready=false)"); return }
        val flushed = voiceAudioOutbox.flush(
            { bytes -> (client?.sendControl("t" to "brain_voice_input_audio", "requestId" to requestId, "data" to bytes) == true)
                .also { if (it) voiceDbgSentBytes += bytes.size } },
            { client?.sendControl("t" to "brain_voice_commit", "requestId" to requestId) == true },
        )
        // A failed flush ends the session captured above, not whichever id is current by the time
        // the UI thread runs.
        if (!flushed) runOnUiThread { finishVoiceSession(requestId, R.string.brain_voice_failed) }
    }

}
