package com.norrovel.android.brain

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.BrainConversationSummaryInfo
import com.norrovel.android.protocol.BrainDeliverableInfo
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.BrainTaskInfo
import com.norrovel.android.protocol.BrainToolResultInfo
import com.norrovel.android.protocol.ExecutionForkEventInfo
import com.norrovel.android.protocol.VoiceUsageInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityBrainBinding
    private lateinit var adapter: BrainTimelineAdapter

    private var client: NorrovelClient? = null
    private var started = false
    private var loaded = false
    private var connected = false
    private var brainReady = false
    private var pendingRequestId: String? = null
    private var pendingText: String? = null
    private var pendingAccepted = false

    /** The execution pool the next outgoing message is tagged with. */
    private var pendingWorkflow: String = "standard"

    /** The user's model tier for the next outgoing message. */
    private var pendingModelTier: String = "advanced"
    private var imageAttachment: BrainImageAttachment? = null
    private var pendingImageAttachment: BrainImageAttachment? = null
    private var imageImporting: Boolean = false
    private var imageAttachmentStore: BrainImageAttachmentStore? = null
    private var voiceListening: Boolean = false
    private var voiceRetainedInChild: Boolean = false
    private var voiceModels: OnDeviceVoiceModels? = null
    private var voiceCapture: OnDeviceVoiceCapture? = null
    private var voiceCaptureId: String? = null
    private var voiceCompletionMessageId: String? = null
    private var voiceModelsLoading: Boolean = false
    private var voiceQueueFullNotified: Boolean = false
    private var voiceToolCue: VoiceToolCue? = null
    private var speaker: BrainSpeaker? = null
    private var latestVoiceUsage: VoiceUsageInfo? = null
    private var timelineHasItems: Boolean = false
    private var silentSupported: Boolean = false
    private var dictationSupported: Boolean = false
    private var callAudioSession: CallAudioSession? = null
    private var silentCallSupported: Boolean = false
    private val entryContext = BrainEntryContext()
    /**
     * Each single-thread executor runs its tasks one at a time in submission order. Separate
     * executors keep model loading, downloads and image imports from queuing behind each other.
     */
    private val voiceModelExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val boundaryDownloadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var boundaryDownloadRunning: Boolean = false
    private var boundaryPreviousUser: String = ""
    private var boundaryPreviousAssistant: String = ""
    private var awaitingSilentCapability: Boolean = false
    private var bypassOverlayPermissionOnce: Boolean = false
    private var voiceTextOnly: Boolean = false
    private val floatingAttachmentListener: (VoiceCallAttachmentEvent) -> Unit = { event ->
        runOnUiThread {
            when (event) {
                is VoiceCallAttachmentEvent.Imported -> acceptFloatingAttachment(event.attachment)
                is VoiceCallAttachmentEvent.Failed -> Snackbar.make(
                    binding.root,
                    getString(R.string.voice_overlay_attachment_failed, event.message),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }
    /**
     * Volatile makes writes from other threads visible here, but read-then-write sequences are not
     * atomic.
     */
    @Volatile private var transcriptionRequestId: String? = null
    @Volatile private var voiceRemoteReady: Boolean = false
    @Volatile private var voiceSettings: VoiceSettings = VoiceSettings()
    @Volatile private var voiceInterruptionPending: Boolean = false
    private var activeVoiceProvider: String? = null
    private var activeVoiceModel: String? = null
    private var voiceConnectLatencyMs: Int = 0
    // region 实时通话 VAD 调试观测
    /** 已送出的 mic PCM 字节总量。 */
    @Volatile private var voiceDbgSentBytes: Long = 0
    /** mic 采集累计的 PCM 字节总量（含未送出的）。 */
    @Volatile private var voiceDbgCapturedBytes: Long = 0
    /** mic 采集累计的原始音频帧数。 */
    @Volatile private var voiceDbgFrames: Long = 0
    /** 最近一次语音概率、峰值（上次刷新后的峰值）与生效阈值。 */
    @Volatile private var voiceDbgProbability: Float = 0f
    @Volatile private var voiceDbgProbabilityPeak: Float = 0f
    @Volatile private var voiceDbgThreshold: Float = 0f
    /** 当前是否为"语音门槛"以上。 */
    @Volatile private var voiceDbgAudible: Boolean = false
    /** 最近一条关键事件的人类可读描述与时间戳。 */
    @Volatile private var voiceDbgLastEvent: String = "等待通话"
    @Volatile private var voiceDbgLastEventAt: Long = 0L

    private fun noteVoiceEvent(event: String) {
        voiceDbgLastEvent = event
        voiceDbgLastEventAt = System.currentTimeMillis()
    }

    /** 0.5s 刷新一次调试角标；通话外清空。 */
    private val voiceDebugTicker = object : Runnable {
        override fun run() {
            renderVoiceDebug()
            // This reposts every 500 ms even outside a call, where rendering just clears the text.
            // Only removing the callback from the handler stops it.
            handler.postDelayed(this, 500L)
        }
    }

    private fun renderVoiceDebug() {
        if (!voiceConversation.active) {
            binding.voiceDebugStatus.text = ""
            return
        }
        val waitingForTranscription = transcriptionRequestId != null
        val remoteReady = voiceRemoteReady
        // Age is in whole seconds by integer division, e.g. 2999 ms shows "2s前". A timestamp of 0
        // means no event yet, so no age is shown.
        val lastEventAge = if (voiceDbgLastEventAt == 0L) ""
            else " · ${(System.currentTimeMillis() - voiceDbgLastEventAt) / 1000}s前"
        val gate = if (voiceDbgAudible) "语音▶" else "静音·"
        // The peak shown covers the span since the previous render. That can be shorter than 500
        // ms because wakeTicker also triggers renders.
        val peak = voiceDbgProbabilityPeak
        voiceDbgProbabilityPeak = voiceDbgProbability  // 读出后重置为当前概率
        binding.voiceDebugStatus.text = buildString {
            // KB values are integer-divided, e.g. 1536 bytes shows 1KB.
            append("采集 ${voiceDbgFrames}帧/${voiceDbgCapturedBytes / 1024}KB")
            append(" → 已发 ${voiceDbgSentBytes / 1024}KB")
            append(" [$gate]\n")
            // String.format uses the default locale, so the decimal separator follows the device
            // setting.
            append("VAD p=%.2f 峰值=%.2f 阈值=%.2f".format(
                voiceDbgProbability, peak, voiceDbgThreshold,
            ))
            append(" · 会话:${if (waitingForTranscription) "有" else "无"}")
            append(" 就绪:${if (remoteReady) "是" else "否"}\n")
            append("最近: $voiceDbgLastEvent$lastEventAge")
        }
    }
    // endregion
    private val overlayPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The flag is set and voice input is resumed whether or not the overlay permission was
        // granted. A denial only adds the snackbar.
        bypassOverlayPermissionOnce = true
        if (!Settings.canDrawOverlays(this)) {
            Snackbar.make(binding.root, R.string.voice_overlay_permission_denied, Snackbar.LENGTH_LONG).show()
        }
        // 从系统权限设置页返回后继续启动语音输入。
        startVoiceInput()
    }
    private val microphonePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startVoiceInput()
        } else {
            Snackbar.make(binding.root, R.string.brain_microphone_permission, Snackbar.LENGTH_LONG).show()
        }
    }
    /**
     * At most 3 items can be picked. A cancelled picker yields an empty list, so nothing is
     * imported.
     */
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(3)
    ) { uris ->
        if (uris.isNotEmpty()) importImageAttachment(uris)
    }
    private class PendingSynthesis(
        val itemId: String,
        val speechId: String,
        val text: String,
    )
    /**
     * Every runnable posted here runs on the main thread, alongside view updates.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Checked at run time, so a reconnect still queued after stopping is a no-op.
     */
    private val reconnect = Runnable { if (started) connectNow() }
    private val restartVoiceRemote = Runnable {
        // The conditions are checked when the runnable runs, not when it was posted. A retry
        // queued before a disconnect or before the call ended does nothing.
        if (started && connected && brainReady && voiceConversation.active) {
            startRemoteVoiceSession()
        }
    }
    private val wakeSession = VoiceWakeSession()
    /**
     * Periodic check during a wake conversation: seals the input when it is due and
     * parks for the wake word once the conversation has gone idle.
     */
    private val wakeTicker = object : Runnable {
        override fun run() {
            // Returning here skips the postDelayed at the end, so the loop stops for good once the
            // conversation ends. It runs again only if it is posted anew.
            if (!voiceConversation.active) return
            val wakeSession = wakeSession
            if (wakeSession.shouldSealInput(SystemClock.elapsedRealtime()) &&
                wakeSession.finishInput(wakeSession.generation) { renderVoiceDebug() }
            ) {
                finishWakeInput(null)
            }
            // The park check runs in the same tick even right after sealing. It gets a fresh clock
            // reading plus whether playback output is still queued and a reply is still in
            // progress.
            if (wakeSession.shouldPark(SystemClock.elapsedRealtime(),
                    realtimePlayer.hasPendingOutput(), omniResponding)
            ) {
                parkForWakeWord()
            }
            handler.postDelayed(this, 250L)
        }
    }

    private val dictation: ComposerDictation by lazy {
        ComposerDictation(
            context = this,
            sendControl = { payload -> client?.sendControl(*payload) == true },
            onRender = { text, active, finishing, level ->
                if (active && binding.composerInput.text?.toString() != text) {
                    // renderingDictation is true only while dictated text is written into the
                    // composer.
                    renderingDictation = true
                    binding.composerInput.setText(text)
                    binding.composerInput.setSelection(text.length)
                    renderingDictation = false
                }
                binding.dictationPanel.visibility = if (active) View.VISIBLE else View.GONE
                binding.dictationStatus.text = if (finishing) {
                    getString(R.string.dictation_finishing)
                } else {
                    getString(R.string.dictation_listening, voiceSettings.sendKeyword)
                }
                binding.dictationLevel.setLevel(level)
                binding.silentModeButton.setText(
                    if (active) R.string.dictation_stop else R.string.dictation_title
                )
                updateComposerState()
            },
            onStop = {
                if (pendingRequestId == null) sendMessage()
                else Snackbar.make(binding.root, R.string.dictation_waiting, Snackbar.LENGTH_LONG).show()
            },
            onError = { message -> Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show() },
        )
    }
    private var renderingDictation: Boolean = false
    private val dictationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted && started) startDictation()
        else if (!granted) {
            Snackbar.make(binding.root, R.string.brain_microphone_permission, Snackbar.LENGTH_LONG).show()
        }
    }
    // region 实时全双工语音交互
    /** 当前实时语音回合的请求 ID。 */
    private var voiceTurnRequestId: String? = null
    /** 实时回复是否仍在进行中。 */
    @Volatile private var omniResponding: Boolean = false
    /** 暂存待发送的语音音频，上限为 [MAX_OFFLINE_VOICE_BYTES]。 */
    private val voiceAudioOutbox = VoiceAudioOutbox(MAX_OFFLINE_VOICE_BYTES)
    /** 流式文字预览的累积草稿。 */
    private var voiceDraft: String = ""
    /** 当前回合的回复草稿。 */
    private var omniReplyDraft: String = ""
    private val voiceStatusCaptionState = VoiceStatusCaptionState()
    private var latestBrainTasks: List<BrainTaskInfo> = emptyList()
    private var latestBrainHistory: List<BrainConversationSummaryInfo> = emptyList()
    private var latestBrainMessages: List<BrainMessageInfo> = emptyList()
    private var latestAllBrainMessages: List<BrainMessageInfo> = emptyList()
    private var latestBrainToolResults: List<BrainToolResultInfo> = emptyList()
    private var latestBrainDeliverables: List<BrainDeliverableInfo> = emptyList()
    private var latestBrainExecutionEvents: List<ExecutionForkEventInfo> = emptyList()
    /**
     * Linked collections keep insertion order.
     */
    private val pendingSpeechIds: MutableSet<String> = linkedSetOf()
    private val pendingSyntheses: MutableMap<String, PendingSynthesis> = linkedMapOf()
    private val voiceConversation = VoiceConversation()
    private var retainingVoiceForChild: Boolean = false
    private val globalCallLaunchGate = GlobalCallLaunchGate()
    private val voiceBargeInGate = VoiceBargeInGate()
    private lateinit var realtimePlayer: RealtimePcmPlayer
    /** 疑似语音的静音超时后，恢复被暂停的回复播放。 */
    private val restorePotentialSpeechPlayback = Runnable {
        // Playback resumes only when the gate reports that this timeout ended a potential-speech
        // pause.
        if (voiceBargeInGate.onPotentialSpeechTimedOut()) {
            realtimePlayer.resumeAfterRejectedSpeech()
            restoreVoiceStateAfterRejectedSpeech()
        }
    }
    /** 连接期间定时拉取 brain 快照。 */
    private val snapshotRefresh = object : Runnable {
        override fun run() {
            // This stops rescheduling as soon as the screen stops or the connection drops. It must
            // be posted again to resume polling.
            if (!started || !connected) return
            client?.sendControl("t" to "brain_snapshot")
            handler.postDelayed(this, SNAPSHOT_REFRESH_MS)
        }
    }
    private val confirmationTimeout = Runnable {
        // Only a request the server never accepted is dropped. Once accepted, pendingRequestId
        // stays set, and pendingText is never touched here.
        if (pendingRequestId != null && !pendingAccepted) {
            pendingRequestId = null
            updateComposerState()
        }
    }
    // endregion

    companion object {
        private const val ACTION_GLOBAL_CALL = "com.norrovel.android.action.GLOBAL_CALL"
        private const val ACTION_SAMSUNG_SIDE_KEY_DOUBLE_PRESS_SETTINGS =
            "com.samsung.android.intent.action.SIDE_KEY_DOUBLE_PRESS_SETTINGS"
        /**
         * 15000 ms is 15 s.
         */
        private const val CONFIRMATION_TIMEOUT_MS = 15000L
        private const val EXTRA_CLEAR_SOURCE_SESSION = "com.norrovel.android.extra.CLEAR_SOURCE_SESSION"
        private const val EXTRA_SOURCE_SESSION_ID = "com.norrovel.android.extra.SOURCE_SESSION_ID"
        private const val EXTRA_START_GLOBAL_CALL = "com.norrovel.android.extra.START_GLOBAL_CALL"
        /**
         * 67108864 bytes is 64 MiB, the cap passed to voiceAudioOutbox.
         */
        private const val MAX_OFFLINE_VOICE_BYTES = 67108864
        private const val MAX_REALTIME_REPLY_PREVIEW_CHARS = 96
        private const val MAX_SPOKEN_MESSAGES = 200
        private const val POTENTIAL_SPEECH_MUTE_MS = 750L
        private const val PREFERENCES = "brain_preferences"
        private const val RECONNECT_DELAY_MS = 3000L
        /**
         * 1500 ms is the snapshot polling period used by snapshotRefresh.
         */
        private const val SNAPSHOT_REFRESH_MS = 1500L
        private const val STATE_SOURCE_SESSION_ID = "brain_source_session_id"
        private const val VOICE_REJECTED_MESSAGE_MS = 1200L
        private const val VOICE_REMOTE_RETRY_MS = 3000L
    }
}
