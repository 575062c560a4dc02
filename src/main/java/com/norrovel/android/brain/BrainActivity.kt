/*
 * Runs the brain screen: it sends text requests, drives composer dictation, and holds a
 * full-duplex voice call with a remote brain through a NorrovelClient that this activity creates
 * and listens to. onStart connects, onReady asks for a snapshot and then polls every
 * SNAPSHOT_REFRESH_MS, and onControl moves each incoming message onto the UI thread and dispatches
 * it by type. Snapshots rebuild the timeline, confirm the single pending text request and trigger
 * spoken replies for a voice turn. A voice call joins three parts: on-device capture gated by
 * VoiceWakeSession, a VoiceAudioOutbox that queues audio while offline, and one remote session
 * keyed by transcriptionRequestId. Every remote voice message is checked against that id, and
 * every capture callback is checked against voiceCaptureId. Retries, polling and timeouts are
 * Runnables on one main-thread Handler, and onStop cancels them unless the call is being kept
 * alive while the screen is hidden.
 */
package com.norrovel.android.brain

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.BrainConversationSummaryInfo
import com.norrovel.android.protocol.BrainDeliverableInfo
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.BrainTaskInfo
import com.norrovel.android.protocol.BrainToolDescriptorInfo
import com.norrovel.android.protocol.BrainToolResultInfo
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.ExecutionForkEventInfo
import com.norrovel.android.protocol.VoiceToolViewInfo
import com.norrovel.android.protocol.VoiceToolViewItemInfo
import com.norrovel.android.protocol.VoiceUsageInfo
import com.norrovel.android.ui.applyWindowInsets
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Screen that runs the voice call with the remote brain over NorrovelClient and receives its
 * events as the client listener.
 */
class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityBrainBinding
    private lateinit var adapter: BrainTimelineAdapter

    /**
     * Replaced on every connectNow and set to null in the full teardown of onStop. Senders compare
     * the sendControl result with `== true`, so a null client counts as "not sent".
     */
    private var client: NorrovelClient? = null
    /**
     * True from onStart until onStop takes its full teardown path. Reconnect, snapshot polling,
     * dictation and listening all check this flag, so callbacks that fire after a stop do nothing.
     */
    private var started = false
    /**
     * Becomes true when the first snapshot is rendered. Before that, connectNow shows the progress
     * bar and renderTimeline is told it is the first load.
     */
    private var loaded = false
    /**
     * Set only by ConnectionState.Connected. connectNow and showConnectionFailure clear it, and
     * sending needs both this flag and brainReady.
     */
    private var connected = false
    /**
     * Set in onReady once the client can take brain requests, and cleared together with connected.
     */
    private var brainReady = false
    /**
     * At most one text request is in flight. A non-null id blocks new sends, history, new or
     * cleared conversations and image changes. It is cleared when a snapshot confirms the request,
     * when a non-completed text result or an error arrives, or when the confirmation timeout fires
     * before acceptance.
     */
    private var pendingRequestId: String? = null
    /**
     * The exact text that was sent. It is kept so resendPendingRequest can send it again after a
     * reconnect, and so a confirmed send clears the composer only if the composer still holds that
     * text.
     */
    private var pendingText: String? = null
    /**
     * Set by a matching brain_accepted. After that, confirmationTimeout no longer drops the
     * request.
     */
    private var pendingAccepted = false

    /** The execution pool the next outgoing message is tagged with. */
    private var pendingWorkflow: String = WORKFLOW_STANDARD

    /** The user's model tier for the next outgoing message. */
    private var pendingModelTier: String = "advanced"
    /**
     * The attachment picked for the next request or voice session. It is restored from
     * imageAttachmentStore in onCreate and refreshed in onStart from overlay imports.
     */
    private var imageAttachment: BrainImageAttachment? = null
    /**
     * The attachment captured when the pending request was sent. When that request is confirmed it
     * is consumed in the store, and it is cleared from imageAttachment only if the action id is
     * still the same.
     */
    private var pendingImageAttachment: BrainImageAttachment? = null
    /**
     * Blocks a second import, and disables the attach buttons while one runs on imageExecutor.
     */
    private var imageImporting: Boolean = false
    private lateinit var imageAttachmentStore: BrainImageAttachmentStore
    private var voiceListening: Boolean = false
    /**
     * Set when onStop keeps a running call alive for a hidden screen. The next onStart then skips
     * reconnecting and reuses the live client.
     */
    private var voiceRetainedInChild: Boolean = false
    /**
     * Loaded once on voiceModelExecutor and reused by later captures. onDestroy closes it on the
     * same executor.
     */
    private var voiceModels: OnDeviceVoiceModels? = null
    private var voiceCapture: OnDeviceVoiceCapture? = null
    /**
     * Generation token for the local capture. Each capture callback compares this field with the
     * id it was created with, so late callbacks from a stopped capture are ignored.
     */
    private var voiceCaptureId: String? = null
    /**
     * The brain message whose synthesized speech ends the current voice turn. When that utterance
     * starts or completes, the call UI changes state.
     */
    private var voiceCompletionMessageId: String? = null
    /**
     * True while models load on the executor. startLocalVoiceCapture refuses to begin a second
     * capture during that time.
     */
    private var voiceModelsLoading: Boolean = false
    /**
     * Makes sure only one "queue full" snackbar appears per capture. It is reset when listening
     * starts or stops.
     */
    private var voiceQueueFullNotified: Boolean = false
    private lateinit var voiceToolCue: VoiceToolCue
    private lateinit var speaker: BrainSpeaker
    /**
     * The latest usage value from a snapshot, passed to the voice profile screen from the menu.
     */
    private var latestVoiceUsage: VoiceUsageInfo? = null
    /**
     * Whether the last rendered timeline had items. BrainSurfaceVisibility uses it to choose
     * between the timeline and the empty state.
     */
    private var timelineHasItems: Boolean = false
    /**
     * Set from the snapshot's workflows list. Composer sends and dictation are refused until the
     * host lists the silent workflow.
     */
    private var silentSupported: Boolean = false
    private var dictationSupported: Boolean = false
    private lateinit var callAudioSession: CallAudioSession
    /**
     * From the snapshot's silentCall flag. Text-only replies during a call can be turned on only
     * when it is true.
     */
    private var silentCallSupported: Boolean = false
    /**
     * Holds the source session id. It is saved in instance state, appended to each brain_send, and
     * consumed once a request is confirmed.
     */
    private val entryContext = BrainEntryContext()
    /**
     * Each executor is single-threaded, so its work runs in submission order. For example, the
     * model close in onDestroy runs after any model load already queued.
     */
    private val voiceModelExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val boundaryDownloadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Stops a second model download from starting while one is running.
     */
    private var boundaryDownloadRunning: Boolean = false
    /**
     * The last 1000 characters of the latest final user transcript. It is stored in boundary
     * learning examples as context.
     */
    private var boundaryPreviousUser: String = ""
    private var boundaryPreviousAssistant: String = ""
    /**
     * Set when onReady defers a pending silent request. The next snapshot then either resends it
     * or drops it, depending on silentSupported.
     */
    private var awaitingSilentCapability: Boolean = false
    /**
     * Lets one startVoiceInput call skip the overlay prompt after the user comes back from
     * settings or declines, so the dialog does not loop. It is cleared as soon as that gate is
     * passed.
     */
    private var bypassOverlayPermissionOnce: Boolean = false
    /**
     * True while call replies arrive as text and not audio. It selects the silent workflow and the
     * text output mode for the remote session, and it is reset whenever a call starts or stops.
     */
    private var voiceTextOnly: Boolean = false
    /**
     * Attachment events may arrive off the main thread, so the handling moves to the UI thread
     * before touching views or attachment state.
     */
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
     * Id of the current remote voice session; null means none. It is volatile because
     * flushVoiceAudioOutbox also reads it from capture callbacks, off the main thread.
     */
    @Volatile private var transcriptionRequestId: String? = null
    /**
     * Set only by a brain_voice_ready that matches transcriptionRequestId. Queued audio is sent
     * only while this is true.
     */
    @Volatile private var voiceRemoteReady: Boolean = false
    /**
     * Volatile because capture-thread callbacks read the wake word and stop words from it while
     * the UI thread may replace it.
     */
    @Volatile private var voiceSettings: VoiceSettings = VoiceSettings()
    /**
     * Set after a confirmed barge-in. Until the next status message clears it, handleRealtimeAudio
     * drops reply audio that was already in flight.
     */
    @Volatile private var voiceInterruptionPending: Boolean = false
    private var activeVoiceProvider: String? = null
    private var activeVoiceModel: String? = null
    /**
     * Connect latency reported by the ready message. It is shown until a responding status brings
     * a response latency.
     */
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

    /**
     * Records the wall-clock time with the event, so renderVoiceDebug can show its age in whole
     * seconds.
     */
    private fun noteVoiceEvent(event: String) {
        voiceDbgLastEvent = event
        voiceDbgLastEventAt = System.currentTimeMillis()
    }

    /** 0.5s 刷新一次调试角标；通话外清空。 */
    private val voiceDebugTicker = object : Runnable {
        // Reposts itself every 500 ms. Only stopVoiceInput and the re-post in beginListening
        // remove it, so it keeps running even while no call is active.
        override fun run() {
            renderVoiceDebug()
            handler.postDelayed(this, 500L)
        }
    }

    private fun renderVoiceDebug() {
        if (!voiceConversation.active) {
            binding.voiceDebugStatus.text = ""
            return
        }
        // A non-null transcriptionRequestId means a remote session has been requested, whether or
        // not it is ready yet.
        val waitingForTranscription = transcriptionRequestId != null
        val remoteReady = voiceRemoteReady
        val lastEventAge = if (voiceDbgLastEventAt == 0L) ""
            else " · ${(System.currentTimeMillis() - voiceDbgLastEventAt) / 1000}s前"
        val gate = if (voiceDbgAudible) "语音▶" else "静音·"
        val peak = voiceDbgProbabilityPeak
        // Example: if probabilities 0.3, 0.9, 0.4 arrive between ticks, this tick shows peak 0.90
        // and the next window starts from 0.4.
        voiceDbgProbabilityPeak = voiceDbgProbability  // 读出后重置为当前概率
        binding.voiceDebugStatus.text = buildString {
            // Byte counts use integer division by 1024, so 2047 bytes show as 1KB.
            append("采集 ${voiceDbgFrames}帧/${voiceDbgCapturedBytes / 1024}KB")
            append(" → 已发 ${voiceDbgSentBytes / 1024}KB")
            append(" [$gate]\n")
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
        // The returned result is ignored. The permission is checked again directly, and the bypass
        // is set so that a denial falls through to start the call without the dialog showing
        // again.
        bypassOverlayPermissionOnce = true
        if (!Settings.canDrawOverlays(this)) {
            Snackbar.make(binding.root, R.string.voice_overlay_permission_denied, Snackbar.LENGTH_LONG).show()
        }
        // 从系统权限设置页返回后继续启动语音输入。
        startVoiceInput()
    }
    /**
     * When permission is granted, the whole gate chain in startVoiceInput runs again from the
     * start.
     */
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
     * Allows up to three images. A cancelled picker returns an empty list, and nothing is imported
     * in that case.
     */
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(3)
    ) { uris ->
        if (uris.isNotEmpty()) importImageAttachment(uris)
    }
    /**
     * Maps a synthesize request id to the brain message it voices, so the matching result can be
     * played under that message id.
     */
    private data class PendingSynthesis(val messageId: String)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Checks started again when it fires, because onStop may have run during the
     * RECONNECT_DELAY_MS wait.
     */
    private val reconnect = Runnable { if (started) connectNow() }
    /**
     * Every condition is checked again when the runnable fires, because the connection or the call
     * may have changed during the VOICE_REMOTE_RETRY_MS delay.
     */
    private val restartVoiceRemote = Runnable {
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
            // Returning without reposting ends the tick chain once the call stops. startVoiceInput
            // posts it again for the next call.
            if (!voiceConversation.active) return
            val wakeSession = wakeSession
            // finishInput is given the current generation and sealWakeInput. Only when it returns
            // true does the timeout path flush and close the input, which is the same gate the
            // local stop-word path uses.
            if (wakeSession.shouldSealInput(SystemClock.elapsedRealtime()) &&
                wakeSession.finishInput(wakeSession.generation) { sealWakeInput() }
            ) {
                finishWakeInput(null)
            }
            // Parking takes pending playback and an active response into account, so a reply still
            // being spoken is not cut off by going back to wake-word standby.
            if (wakeSession.shouldPark(SystemClock.elapsedRealtime(),
                    realtimePlayer.hasPendingOutput(), omniResponding)
            ) {
                parkForWakeWord()
            }
            // Checks every 250 ms, so sealing and parking happen at most about a quarter second
            // after they become due.
            handler.postDelayed(this, 250L)
        }
    }

    private val dictation: ComposerDictation by lazy {
        ComposerDictation(
            context = this,
            sendControl = { payload -> client?.sendControl(*payload) == true },
            onRender = { text, active, finishing, level ->
                if (active && binding.composerInput.text?.toString() != text) {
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
     * Message ids being synthesized or played. Checking this set stops each 1.5 s snapshot from
     * starting the same reply again.
     */
    private val pendingSpeechIds: MutableSet<String> = linkedSetOf()
    /**
     * Insertion-ordered map from synthesize request id to target message. It is cleared whenever a
     * call starts or stops, or replies switch to text.
     */
    private val pendingSyntheses: MutableMap<String, PendingSynthesis> = linkedMapOf()
    private val voiceConversation = VoiceConversation()
    /**
     * Set when a terminal screen is opened during a call, and reset by the retaining path of
     * onStop.
     */
    private var retainingVoiceForChild: Boolean = false
    /**
     * Holds a requested global call until consumeIfReady passes. Several lifecycle points poll it,
     * so a request that arrives before the screen is ready still starts once.
     */
    private val globalCallLaunchGate = GlobalCallLaunchGate()
    private val voiceBargeInGate = VoiceBargeInGate()
    private lateinit var realtimePlayer: RealtimePcmPlayer
    /** 疑似语音的静音超时后，恢复被暂停的回复播放。 */
    private val restorePotentialSpeechPlayback = Runnable {
        if (voiceBargeInGate.onPotentialSpeechTimedOut()) {
            realtimePlayer.resumeAfterRejectedSpeech()
            restoreVoiceStateAfterRejectedSpeech()
        }
    }
    /** 连接期间定时拉取 brain 快照。 */
    private val snapshotRefresh = object : Runnable {
        override fun run() {
            // Stops the polling chain once the screen stops or the connection drops. onReady
            // starts a new chain.
            if (!started || !connected) return
            client?.sendControl("t" to "brain_snapshot")
            handler.postDelayed(this, SNAPSHOT_REFRESH_MS)
        }
    }
    private val confirmationTimeout = Runnable {
        // Drops the request only if the host never accepted it. An accepted request stays pending
        // until a snapshot or result settles it.
        if (pendingRequestId != null && !pendingAccepted) {
            pendingRequestId = null
            binding.composerStatus.setText(R.string.brain_send_unconfirmed)
            updateComposerState()
        }
    }
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup order matters: the binding exists before any callback touches views, and settings
        // load before the speaker and player read the stored playback rate.
        super.onCreate(savedInstanceState)
        binding = ActivityBrainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The lambda reads the call state each time insets are applied, so the layout changes
        // between normal and call insets as the call starts and stops.
        applyWindowInsets(binding.root, true) { voiceConversation.active }
        applyVoiceTopActionInsets()
        voiceSettings = VoiceSettingsStore(this).load()
        imageAttachmentStore = BrainImageAttachmentStore(this)
        // Restores an attachment saved in the store, so it survives the activity being recreated.
        imageAttachment = imageAttachmentStore.current()
        // Registered for the activity's lifetime; onDestroy removes the listener.
        VoiceCallAttachmentEvents.addListener(floatingAttachmentListener)
        // The route callback may run off the main thread. The isInitialized check guards against a
        // call before the binding exists.
        callAudioSession = CallAudioSession(this) {
            runOnUiThread {
                if (::binding.isInitialized) renderSpeakerphoneButton()
            }
        }
        speaker = BrainSpeaker(
            context = this,
            initialPlaybackRate = voiceSettings.playbackRate,
            onUnavailable = {
                runOnUiThread {
                    Snackbar.make(binding.root, R.string.brain_tts_unavailable, Snackbar.LENGTH_LONG).show()
                    stopVoiceConversation()
                }
            },
            onStarted = { utteranceId ->
                runOnUiThread {
                    // Only the utterance that closes a voice turn moves the call into the speaking
                    // state. Any other speech leaves the UI unchanged.
                    if (utteranceId == voiceCompletionMessageId && voiceConversation.active) {
                        ensureCallAudioRoute()
                        voiceConversation.brainAnswerStarted()
                        showVoiceState(R.string.brain_voice_speaking, VoiceLevelView.Mode.SPEAKING)
                        updateComposerState()
                    }
                }
            },
            onComplete = { utteranceId ->
                runOnUiThread {
                    // Each completed utterance is saved as spoken under a per-host key.
                    // saveSpokenMessageIds drops ids outside the latest brain messages.
                    pendingSpeechIds.remove(utteranceId)
                    saveSpokenMessageIds(loadSpokenMessageIds() + utteranceId, latestBrainMessages)
                    if (utteranceId == voiceCompletionMessageId) {
                        voiceCompletionMessageId = null
                        voiceTurnRequestId = null
                        // speechFinished reports whether the call should listen again. Listening
                        // restarts only if the screen is started and connected.
                        if (voiceConversation.speechFinished() && started && connected) {
                            beginListening()
                        }
                    }
                }
            }
        )
        realtimePlayer = RealtimePcmPlayer(
            initialPlaybackRate = voiceSettings.playbackRate,
            onStarted = {
                runOnUiThread {
                    if (voiceConversation.active) {
                        ensureCallAudioRoute()
                        voiceConversation.brainAnswerStarted()
                        showVoiceState(R.string.brain_voice_speaking, VoiceLevelView.Mode.SPEAKING)
                    }
                }
            },
            onComplete = {
                runOnUiThread {
                    // Completion is ignored while the remote side is still responding, so a gap
                    // between audio chunks does not flip the call back to listening.
                    if (voiceConversation.active && !omniResponding) {
                        voiceConversation.speechFinished()
                        showListeningStatus()
                    }
                }
            }
        )
        voiceToolCue = VoiceToolCue()
        adapter = BrainTimelineAdapter(
            openTask = { task -> openTask(task) },
            openToolItem = { item -> openVoiceToolItem(item) },
            openDeliverable = { deliverable -> openDeliverable(deliverable) }
        )
        // stackFromEnd keeps a short timeline pinned to the bottom, near the composer.
        binding.timeline.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.timeline.adapter = adapter

        binding.toolbar.setNavigationOnClickListener { navigateBack() }
        binding.toolbar.inflateMenu(R.menu.brain_menu)
        binding.toolbar.setOnMenuItemClickListener { menu ->
            when (menu.itemId) {
                R.id.action_brain_new -> startNewConversation()
                R.id.action_brain_history -> showHistoryPicker()
                R.id.action_brain_clear -> confirmClearConversation()
                R.id.action_voice_profile -> startActivity(VoiceProfileActivity.intent(this, latestVoiceUsage))
                R.id.action_side_button_setup -> openSideButtonSettings()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = navigateBack()
        })

        // Any running dictation is cancelled before the call starts, so only one of them uses the
        // microphone.
        binding.modeButton.setOnClickListener {
            dictation.cancel()
            startVoiceInput()
        }
        binding.silentModeButton.setOnClickListener {
            // Tapping while dictating finishes with authorizeStart = false; otherwise dictation
            // starts.
            if (dictation.active) dictation.finish(authorizeStart = false)
            else startDictation()
        }
        binding.voiceSilentButton.setOnClickListener {
            setTextOnlyReplies(!voiceTextOnly)
        }
        binding.silentCancelButton.setOnClickListener {
            cancelSilentExecution()
        }
        binding.attachmentButton.setOnClickListener { chooseOrManageImages() }
        binding.attachmentButton.setOnLongClickListener {
            discardImageAttachment()
            true
        }
        binding.voiceAttachButton.setOnClickListener { chooseOrManageImages() }
        binding.voiceAttachButton.setOnLongClickListener {
            discardImageAttachment()
            true
        }
        binding.voiceProviderStatus.setOnClickListener { showVoiceProviderMenu() }
        binding.voiceInteractionMode.setOnClickListener { showVoiceInteractionMenu() }
        binding.voiceTextButton.isCheckable = true
        binding.voiceTextButton.setOnClickListener {
            setTextOnlyReplies(binding.voiceTextButton.isChecked)
        }
        binding.voiceSpeakerButton.isCheckable = true
        binding.voiceSpeakerButton.setOnClickListener {
            setSpeakerphoneEnabled(binding.voiceSpeakerButton.isChecked)
        }
        binding.voiceEndButton.setOnClickListener { stopVoiceConversation() }
        binding.sendButton.setOnClickListener { sendMessage() }
        binding.composerInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(text: Editable?) {
                // Typing by the user cancels dictation. Text written by the dictation renderer is
                // excluded through renderingDictation.
                if (!renderingDictation && dictation.active) {
                    dictation.cancel()
                }
                updateComposerState()
            }
        })

        // A blank stored host id leaves the label as it is. host_list_result later replaces it
        // with the host name.
        SettingsStore.load(this).hostId.takeIf(String::isNotBlank)?.let {
            binding.hostLabel.text = getString(R.string.brain_host, it)
        }
        // Restores the saved source session id without asking to clear it. Fresh launches then
        // take the id from the intent instead.
        entryContext.accept(savedInstanceState?.getString(STATE_SOURCE_SESSION_ID), false)
        if (savedInstanceState == null) {
            // Only a fresh launch reads the source extras, so recreation keeps the saved value and
            // does not apply them again.
            acceptSourceIntent(intent)
        }
        // acceptLaunchIntent removes the call action and extra from the intent it handles, so the
        // same intent does not start a call twice.
        acceptLaunchIntent(intent)
        renderTextReplyButton()
        renderSpeakerphoneButton()
        updateComposerState()
    }

    private fun applyVoiceTopActionInsets() {
        val insetMargins = binding.voiceTopActions.layoutParams as ViewGroup.MarginLayoutParams
        // The margins are captured once from the layout, so each insets pass adds to the base
        // margins instead of stacking on the previous result.
        val initialTopMargin = insetMargins.topMargin
        val initialEndMargin = insetMargins.marginEnd
        ViewCompat.setOnApplyWindowInsetsListener(binding.voiceTopActions) { view, inset ->
            applyVoiceTopActionInsets(initialTopMargin, initialEndMargin, view, inset)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent, not the original launch
        // intent.
        setIntent(intent)
        acceptSourceIntent(intent)
        acceptLaunchIntent(intent)
        // The screen may already be connected and ready, so a newly requested call is tried right
        // away.
        maybeStartGlobalCall()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        entryContext.sourceSessionId?.let { outState.putString(STATE_SOURCE_SESSION_ID, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // This screen counts as the visible call surface only if no call is active or this
        // activity owns it.
        VoiceCallUiState.setSurfaceVisible(
            this,
            !VoiceCallUiState.current().active ||
                VoiceCallOwnership.shared.owns(this)
        )
        // Picks up an attachment imported through the overlay while this screen was hidden.
        // Attachments with the same action id are skipped.
        imageAttachmentStore.current()
            ?.takeIf { it.actionId != imageAttachment?.actionId }
            ?.let(::acceptFloatingAttachment)
        // Settings may have changed in another screen. A live call changes mode only if the
        // interaction mode or the wake word actually changed.
        val previousSettings = voiceSettings
        voiceSettings = VoiceSettingsStore(this).load()
        renderVoiceCall()
        if (
            voiceConversation.active &&
            (previousSettings.interactionMode != voiceSettings.interactionMode ||
                previousSettings.wakeWord != voiceSettings.wakeWord)
        ) {
            switchVoiceInteractionMode(voiceSettings.interactionMode)
        }
        speaker.setPlaybackRate(voiceSettings.playbackRate)
        realtimePlayer.setPlaybackRate(voiceSettings.playbackRate)
        // Set before connecting, because callbacks from the new client and the reconnect path both
        // check it.
        started = true
        // The call kept running while the screen was hidden and the client is still connected, so
        // there is no reconnect and only the screen state is refreshed.
        if (voiceRetainedInChild && voiceConversation.active && client != null) {
            voiceRetainedInChild = false
            updateKeepScreenAwake()
            updateComposerState()
            return
        }
        voiceRetainedInChild = false
        connectNow()
        maybeStartGlobalCall()
    }

    override fun onStop() {
        dictation.cancel()
        VoiceCallUiState.setSurfaceVisible(this, false)
        val presentation = VoiceCallUiState.current()
        // The voice conversation may keep running while this screen is hidden.
        if (
            VoiceOverlayPolicy.canRetain(
                voiceConversation.active,
                presentation.surfaceVisible,
                presentation.overlayVisible
            ) &&
            !isFinishing &&
            !isChangingConfigurations
        ) {
            retainingVoiceForChild = false
            voiceRetainedInChild = true
            super.onStop()
            return
        }
        // started is cleared first so any runnable still firing exits. Every timer is then
        // cancelled before the call and the client are shut down.
        started = false
        handler.removeCallbacks(reconnect)
        handler.removeCallbacks(restartVoiceRemote)
        handler.removeCallbacks(restorePotentialSpeechPlayback)
        handler.removeCallbacks(snapshotRefresh)
        handler.removeCallbacks(confirmationTimeout)
        // The reason tells an app close apart from the screen just being hidden.
        stopVoiceConversation(if (isFinishing) "page_closed" else "not_visible")
        client?.disconnect()
        client = null
        connected = false
        brainReady = false
        speaker.stop()
        pendingSpeechIds.clear()
        pendingSyntheses.clear()
        updateComposerState()
        super.onStop()
    }

    override fun onDestroy() {
        dictation.close()
        boundaryDownloadExecutor.shutdownNow()
        // Only the activity that owns the call stops it, so destroying a second instance does not
        // hang up a call held by another one.
        val ownedByThisActivity = VoiceCallOwnership.shared.owns(this)
        if (ownedByThisActivity) stopVoiceConversation("destroyed")
        VoiceCallUiState.setSurfaceVisible(this, false)
        VoiceCallAttachmentEvents.removeListener(floatingAttachmentListener)
        voiceCapture?.stop()
        voiceCapture = null
        // Closing on the model executor runs after any queued load. shutdown still lets this task
        // run but takes no new work.
        voiceModelExecutor.execute {
            voiceModels?.close()
            voiceModels = null
        }
        voiceModelExecutor.shutdown()
        speaker.shutdown()
        realtimePlayer.close()
        voiceToolCue.close()
        VoiceCallSpeakerController.detach(callAudioSession)
        callAudioSession.stop()
        imageExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onConnectionState(state: ConnectionState) {
        // Connection callbacks come from the client, so UI updates and flag changes are moved to
        // the main thread.
        runOnUiThread {
            when (state) {
                is ConnectionState.Connecting -> showConnection(R.string.connecting, R.drawable.status_dot_idle)
                is ConnectionState.Authenticating -> showConnection(R.string.authenticating, R.drawable.status_dot_idle)
                is ConnectionState.Connected -> {
                    connected = true
                    showConnection(R.string.connected, R.drawable.status_dot_active)
                    updateComposerState()
                    // Once connected, a call requested earlier can start.
                    maybeStartGlobalCall()
                }
                is ConnectionState.Disconnected -> showConnectionFailure(getString(R.string.disconnected))
                is ConnectionState.Failed -> showConnectionFailure(state.message)
            }
        }
    }

    override fun onReady(client: NorrovelClient) {
        // onReady may run off the main thread. It sets brainReady and sends the first snapshot
        // request directly, and posts through the handler so there is only one polling chain.
        brainReady = true
        client.sendControl("t" to "brain_snapshot")
        handler.removeCallbacks(snapshotRefresh)
        handler.postDelayed(snapshotRefresh, SNAPSHOT_REFRESH_MS)
        runOnUiThread {
            // A pending silent request waits until the snapshot tells whether the host supports it.
            if (pendingRequestId == null || pendingWorkflow != WORKFLOW_SILENT) {
                resendPendingRequest()
            } else {
                awaitingSilentCapability = true
            }
            if (voiceConversation.active) startRemoteVoiceSession()
            maybeStartGlobalCall()
        }
    }

    override fun onControl(message: ControlMessage) {
        runOnUiThread {
            // Dictation gets the first look at each message; a message it claims goes no further.
            if (dictation.accept(message)) return@runOnUiThread
            // The workflows list is updated only when the key is present, so a snapshot without it
            // keeps the previous capability.
            if (message.type == "brain_snapshot_result" && message.fields.containsKey("workflows")) {
                silentSupported = message.stringList("workflows").contains(WORKFLOW_SILENT)
            }
            if (message.type == "brain_snapshot_result") {
                // A missing flag counts as false, so dictation and text-only calls need an
                // explicit true.
                dictationSupported = message.boolean("dictation") == true
            }
            if (message.type == "brain_snapshot_result") {
                silentCallSupported = message.boolean("silentCall") == true
            }
            // Settles a silent request deferred in onReady. It is resent if the capability is now
            // known, otherwise it is dropped with a notice.
            if (message.type == "brain_snapshot_result" && awaitingSilentCapability) {
                awaitingSilentCapability = false
                if (silentSupported) {
                    resendPendingRequest()
                } else {
                    clearPendingRequest()
                    Snackbar.make(binding.root, R.string.silent_host_required, Snackbar.LENGTH_LONG).show()
                }
            }
            when (message.type) {
                "brain_snapshot_result" -> renderSnapshot(
                    message.brainMessages(), message.brainTasks(), message.brainToolResults(),
                    message.brainDeliverables(), message.brainToolCatalog(), message.brainExecutionEvents(),
                    message.brainHistory(), message.voiceUsage()
                )
                "brain_execution_event" -> message.brainExecutionEvent()?.let(::renderExecutionEvent)
                "tool_request" -> rejectToolRequest(message)
                "brain_accepted" -> if (message.string("requestId") == pendingRequestId) {
                    // Acceptance stops the confirmation timeout; the request stays pending until a
                    // snapshot confirms it or a failed or cancelled text result arrives.
                    pendingAccepted = true
                    handler.removeCallbacks(confirmationTimeout)
                    binding.composerStatus.setText(
                        when {
                            voiceConversation.active -> R.string.brain_voice_waiting
                            pendingWorkflow == WORKFLOW_SILENT -> R.string.silent_running
                            else -> R.string.brain_planning
                        }
                    )
                }
                "brain_text_result" -> {
                    // Any status other than "completed" is shown as a message. The request then
                    // ends below if its id matches.
                    if (message.string("status") != "completed") {
                        Snackbar.make(binding.root, message.string("text").orEmpty(), Snackbar.LENGTH_LONG).show()
                    }
                    // Results for other request ids leave the current pending request in place. A
                    // completed one stays pending until the snapshot asked for below holds its
                    // reply, which confirms it (clears the sent text, consumes images and source).
                    if (message.string("requestId") == pendingRequestId && message.string("status") != "completed") {
                        clearPendingRequest()
                    }
                    client?.sendControl("t" to "brain_snapshot")
                }
                "brain_cancel_result" -> {
                    if (message.boolean("cancelled") != true) {
                        Snackbar.make(binding.root, R.string.silent_cancel_unavailable, Snackbar.LENGTH_LONG).show()
                    }
                }
                "brain_transcribe_result" -> handleTranscriptionResult(message)
                "brain_synthesize_result" -> handleSynthesisResult(message)
                "brain_voice_status" -> handleRealtimeStatus(message)
                "brain_voice_ready" -> handleRealtimeVoiceReady(message)
                "brain_voice_stopped" -> handleRealtimeVoiceStopped(message)
                "brain_voice_error" -> handleRealtimeVoiceError(message)
                "brain_voice_text" -> handleRealtimeText(message)
                "brain_voice_transcript" -> handleRealtimeTranscript(message)
                "brain_voice_output_audio" -> handleRealtimeAudio(message)
                "brain_voice_tool_result" -> handleRealtimeToolResult(message)
                "host_list_result" -> {
                    // Falls back to the stored host id when the message names no host, and to the
                    // id itself when no host entry matches.
                    val selectedHostId = message.string("selectedHostId") ?: SettingsStore.load(this).hostId
                    val selectedHostName =
                        message.hosts().firstOrNull { it.hostId == selectedHostId }?.name
                            ?: selectedHostId
                    if (selectedHostName.isNotBlank()) {
                        binding.hostLabel.text = getString(R.string.brain_host, selectedHostName)
                    }
                }
                "error" -> {
                    binding.progress.visibility = View.GONE
                    // During a call, an error only makes the remote voice unavailable and
                    // schedules a retry. Outside a call, it drops the pending request and shows
                    // the message.
                    if (voiceConversation.active) {
                        markVoiceRemoteUnavailable(
                            message.string("message") ?: getString(R.string.brain_voice_remote_unavailable)
                        )
                    } else {
                        clearPendingRequest()
                        Snackbar.make(binding.root, message.string("message") ?: getString(R.string.brain_send_failed), Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Terminal output is not used on this screen.
     */
    override fun onPtyOutput(sid: Int, data: ByteArray) = Unit

    private fun connectNow() {
        // Capability flags are reset because the next host may support other features. The next
        // snapshot sets them again.
        silentSupported = false
        dictationSupported = false
        silentCallSupported = false
        handler.removeCallbacks(reconnect)
        // The old client is disconnected before a new one is created, so only one client is active
        // at a time.
        client?.disconnect()
        connected = false
        brainReady = false
        if (!loaded) binding.progress.visibility = View.VISIBLE
        val settings = SettingsStore.load(this)
        // An invalid configuration is shown without scheduling a reconnect, because retrying the
        // same settings cannot succeed.
        settings.validationError()?.let {
            showConnectionFailure(it, false)
            return
        }
        client = NorrovelClient(settings, this).also { it.connect() }
    }

    private fun renderSnapshot(
        messages: List<BrainMessageInfo>,
        tasks: List<BrainTaskInfo>,
        toolResults: List<BrainToolResultInfo>,
        deliverables: List<BrainDeliverableInfo>,
        toolCatalog: List<BrainToolDescriptorInfo>,
        executionEvents: List<ExecutionForkEventInfo>,
        history: List<BrainConversationSummaryInfo>,
        voiceUsage: VoiceUsageInfo?,
    ) {
        // Records whether this is the first snapshot before loaded is set, so renderTimeline jumps
        // to the bottom only once.
        val firstRender = !loaded
        loaded = true
        binding.progress.visibility = View.GONE
        // Only messages with role "brain" are candidates for speech. The timeline keeps every role
        // through latestAllBrainMessages.
        latestBrainMessages = messages.filter { it.role == "brain" }
        latestAllBrainMessages = messages
        latestBrainTasks = tasks
        latestBrainToolResults = toolResults
        latestBrainDeliverables = deliverables
        BrainToolCatalogState.update(toolCatalog)
        latestBrainExecutionEvents = executionEvents
        latestBrainHistory = history
        latestVoiceUsage = voiceUsage
        renderTimeline(messages, tasks, toolResults, deliverables, executionEvents, firstRender)
        if (voiceConversation.active) {
            // Follow-up requests of a voice turn carry the transcription id plus "-voice-".
            val requestPrefix = "${transcriptionRequestId}-voice-"
            toolResults.lastOrNull {
                it.requestId == transcriptionRequestId || it.requestId.startsWith(requestPrefix)
            }?.let { showVoiceToolView(it.view) }
            executionEvents.lastOrNull { it.requestId.startsWith(requestPrefix) }
                ?.let { showVoiceExecutionTrace(it.forkId) }
        }
        pendingRequestId?.let { requestId ->
            val confirmed = snapshotCompletesPendingRequest(requestId, messages, tasks)
            if (confirmed && binding.composerInput.text?.toString() == pendingText) {
                binding.composerInput.text?.clear()
            }
            if (confirmed) {
                pendingImageAttachment?.let { attachment ->
                    imageAttachmentStore.consume(attachment.actionId)
                    if (imageAttachment?.actionId == attachment.actionId) imageAttachment = null
                    updateImageAttachmentUi()
                }
                // The source session applies to one request only, so it is consumed once that
                // request is confirmed.
                entryContext.consume()
                clearPendingRequest()
            }
        }
        // The voice turn's task is looked up only while the call is active and no completion
        // speech is already in progress.
        val voiceTask = voiceTurnRequestId
            ?.takeIf { voiceConversation.active && voiceCompletionMessageId == null }
            ?.let { requestId -> tasks.find { it.requestId == requestId } }
        // Both completed and failed tasks end the turn, so a failure reply is also delivered.
        if (voiceTask != null && (voiceTask.status == "completed" || voiceTask.status == "failed")) {
            latestBrainMessages.lastOrNull { it.taskId == voiceTask.taskId }?.let { message ->
                if (pendingSpeechIds.contains(message.id)) return@let
                if (voiceTextOnly) {
                    // Text-only mode ends the turn without synthesis, and the call listens again
                    // when speechFinished allows it.
                    voiceTurnRequestId = null
                    if (voiceConversation.speechFinished() && started && connected) beginListening()
                } else {
                    voiceCompletionMessageId = message.id
                    // If synthesis cannot even be requested, the call ends instead of waiting for
                    // a reply that will never be spoken.
                    if (speak(message.id, message.text)) {
                        pendingSpeechIds += message.id
                    } else {
                        voiceCompletionMessageId = null
                        stopVoiceConversation()
                    }
                }
            }
        }
        updateComposerState()
    }

    private fun renderTimeline(
        messages: List<BrainMessageInfo>,
        tasks: List<BrainTaskInfo>,
        toolResults: List<BrainToolResultInfo>,
        deliverables: List<BrainDeliverableInfo>,
        executionEvents: List<ExecutionForkEventInfo>,
        firstRender: Boolean,
    ) {
        // Whether the list was at the bottom is read before submitting, because the new items
        // change the scroll range.
        val wasAtBottom = !binding.timeline.canScrollVertically(1)
        val previousLastId = adapter.currentList.lastOrNull()?.stableId
        val items = buildBrainTimelineItems(messages, tasks, toolResults, deliverables, executionEvents)
        val followLatest = shouldFollowLatestTimelineItem(
            firstLoad = firstRender,
            wasAtBottom = wasAtBottom,
            previousLastId = previousLastId,
            currentLastId = items.lastOrNull()?.stableId,
        )
        // Scrolling happens in the commit callback, after the diff is applied, so the last index
        // exists.
        adapter.submitList(items) {
            if (followLatest && items.isNotEmpty()) {
                binding.timeline.scrollToPosition(items.lastIndex)
            }
        }
        timelineHasItems = items.isNotEmpty()
        renderConversationSurface()
    }

    private fun renderExecutionEvent(event: ExecutionForkEventInfo) {
        // Replaces any event with the same id, orders the events by creation time and keeps the
        // newest 300. A repeated event therefore updates the list instead of appearing twice.
        latestBrainExecutionEvents = latestBrainExecutionEvents
            .filterNot { it.eventId == event.eventId }
            .plus(event)
            .sortedBy { it.createdAt }
            .takeLast(300)
        renderTimeline(
            latestAllBrainMessages,
            latestBrainTasks,
            latestBrainToolResults,
            latestBrainDeliverables,
            latestBrainExecutionEvents,
            firstRender = false,
        )
        if (voiceConversation.active) showVoiceExecutionTrace(event.forkId)
    }

    private fun showVoiceExecutionTrace(forkId: String) {
        // Uses the latest trace for the fork. The panel shows at most eight tools, and a phase
        // such as "tool_started" is shown as "started".
        val trace = buildBrainExecutionTraces(latestBrainExecutionEvents)
            .lastOrNull { it.forkId == forkId }
            ?: return
        showVoiceToolView(VoiceToolViewInfo(
            kind = "receipt",
            title = trace.model,
            items = trace.tools.map {
                VoiceToolViewItemInfo(
                    id = it.callId,
                    title = it.name,
                    detail = it.summary,
                    status = it.phase.removePrefix("tool_"),
                )
            }.take(8),
        ))
    }

    private fun sendMessage() {
        // While dictating, sending only finishes dictation with submit = true, and the text is
        // sent through dictation's own stop path.
        if (dictation.active) {
            dictation.finish(submit = true)
            return
        }
        val text = binding.composerInput.text?.toString()?.trim().orEmpty()
        if (text.isNotEmpty() && pendingRequestId == null) {
            // Every composer send uses the silent workflow, so it is refused until the host
            // advertises that workflow.
            if (!silentSupported) {
                Snackbar.make(binding.root, R.string.silent_host_required, Snackbar.LENGTH_LONG).show()
                return
            }
            if (!connected || !brainReady) {
                Snackbar.make(binding.root, R.string.disconnected, Snackbar.LENGTH_LONG).show()
                return
            }
            // A fresh UUID per request. Acceptance, results and snapshot confirmation are all
            // matched against it.
            val requestId = UUID.randomUUID().toString()
            pendingRequestId = requestId
            pendingWorkflow = WORKFLOW_SILENT
            pendingModelTier = voiceSettings.silentModelTier.wireValue
            pendingText = text
            // The attachment is captured now, so changing the picker later does not change what
            // this request consumes.
            pendingImageAttachment = imageAttachment
            pendingAccepted = false
            val sent = sendBrainRequest(requestId, text, pendingImageAttachment)
            if (!sent) {
                clearPendingRequest()
                Snackbar.make(binding.root, R.string.brain_send_failed, Snackbar.LENGTH_LONG).show()
                return
            }
            // The attachment is marked as used only after the send went out.
            pendingImageAttachment?.let { imageAttachmentStore.markUsed(it.actionId) }
            binding.composerStatus.setText(R.string.brain_sending)
            // A send during a call becomes the voice turn request, which renderSnapshot watches
            // for a reply to speak.
            if (voiceConversation.active) {
                voiceTurnRequestId = requestId
                voiceConversation.transcriptionSent()
                binding.composerStatus.setText(R.string.brain_voice_waiting)
            }
            // Any earlier timeout is removed first so that only one confirmation timeout is
            // pending for this request.
            handler.removeCallbacks(confirmationTimeout)
            handler.postDelayed(confirmationTimeout, CONFIRMATION_TIMEOUT_MILLIS)
            updateComposerState()
        }
    }

    private fun sendBrainRequest(
        requestId: String,
        text: String,
        attachment: BrainImageAttachment? = imageAttachment,
    ) = buildList {
        // The message fields in order: type, request id, text, platform, the pending workflow and
        // tier, an optional image map, and then the entry context fields.
        add("t" to "brain_send")
        add("requestId" to requestId)
        add("text" to text)
        add("clientPlatform" to "android")
        add("workflow" to pendingWorkflow)
        add("modelTier" to pendingModelTier)
        attachment?.let { add("imageAttachment" to it.toWireMap()) }
        entryContext.appendTo(this)
    }.let { client?.sendControl(*it.toTypedArray()) == true }

    private fun acceptSourceIntent(intent: Intent?) {
        entryContext.accept(
            intent?.getStringExtra(EXTRA_SOURCE_SESSION_ID),
            intent?.getBooleanExtra(EXTRA_CLEAR_SOURCE_SESSION, false) == true,
        )
    }

    /**
     * Sends again with the same request id, so later acceptance and results still match
     * pendingRequestId. Acceptance is reset, so the timeout applies again.
     */
    private fun resendPendingRequest() {
        val requestId = pendingRequestId ?: return
        val text = pendingText ?: return
        pendingAccepted = false
        if (sendBrainRequest(requestId, text, pendingImageAttachment)) {
            binding.composerStatus.setText(R.string.brain_sending)
            handler.removeCallbacks(confirmationTimeout)
            handler.postDelayed(confirmationTimeout, CONFIRMATION_TIMEOUT_MILLIS)
        }
    }

    private fun clearPendingRequest() {
        handler.removeCallbacks(confirmationTimeout)
        pendingRequestId = null
        pendingText = null
        pendingImageAttachment = null
        pendingAccepted = false
        awaitingSilentCapability = false
        // During a call the composer status shows the voice waiting text, so it is left alone.
        if (!voiceConversation.active) binding.composerStatus.text = ""
        updateComposerState()
    }

    private fun startNewConversation() {
        if (!canChangeConversation()) return
        if (client?.sendControl("t" to "brain_new") != true) {
            Snackbar.make(binding.root, R.string.brain_send_failed, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun confirmClearConversation() {
        if (!canChangeConversation()) return
        // A conversation with queued or dispatched tasks cannot be cleared.
        val active = latestBrainTasks.any { it.status == "queued" || it.status == "dispatched" }
        if (active) {
            Snackbar.make(binding.root, R.string.brain_action_busy, Snackbar.LENGTH_LONG).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.brain_clear_title)
            .setMessage(R.string.brain_clear_detail)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.brain_clear_confirm) { _, _ ->
                client?.sendControl("t" to "brain_clear")
            }
            .show()
    }

    private fun showHistoryPicker() {
        if (voiceConversation.active || dictation.active || pendingRequestId != null) {
            Snackbar.make(binding.root, R.string.brain_action_busy, Snackbar.LENGTH_LONG).show()
            return
        }
        if (latestBrainHistory.isEmpty()) {
            Snackbar.make(binding.root, R.string.brain_history_empty, Snackbar.LENGTH_SHORT).show()
            return
        }
        // Each label shows the title and message count above a relative time rounded to minutes,
        // for example "5 min. ago".
        val labels = latestBrainHistory.map { item ->
            val timestamp = DateUtils.getRelativeTimeSpanString(
                item.updatedAt,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE,
            )
            getString(R.string.brain_history_item, item.title, item.messageCount) + "\n" + timestamp
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.brain_history)
            .setItems(labels.toTypedArray()) { _, index ->
                val item = latestBrainHistory[index]
                binding.progress.visibility = View.VISIBLE
                // If the restore request cannot be sent, the spinner is hidden again. Otherwise
                // the next snapshot hides it.
                if (client?.sendControl("t" to "brain_restore", "conversationId" to item.id) != true) {
                    binding.progress.visibility = View.GONE
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun navigateBack() {
        finish()
    }

    private fun canChangeConversation(): Boolean {
        // Conversation changes need a ready connection and no active call or pending request, and
        // each refusal gives its own notice.
        if (!connected || !brainReady) {
            Snackbar.make(binding.root, R.string.disconnected, Snackbar.LENGTH_LONG).show()
            return false
        }
        if (voiceConversation.active || pendingRequestId != null) {
            Snackbar.make(binding.root, R.string.brain_action_busy, Snackbar.LENGTH_LONG).show()
            return false
        }
        return true
    }

    internal fun openTask(task: BrainTaskInfo) {
        // Tasks without a session cannot be opened. An active call is marked as kept for the
        // terminal screen before it launches.
        val sessionId = task.sessionId ?: return
        retainingVoiceForChild = voiceConversation.active
        startActivity(TerminalActivity.attachIntent(this, sessionId, task.agent, false, SettingsStore.load(this).hostId))
    }

    internal fun openVoiceToolItem(item: VoiceToolViewItemInfo) {
        val sessionId = item.sessionId ?: return
        retainingVoiceForChild = voiceConversation.active
        startActivity(
            TerminalActivity.attachIntent(
                this,
                sessionId,
                item.title,
                item.source == "herdr" || sessionId.startsWith("herdr:"),
                SettingsStore.load(this).hostId,
            )
        )
    }

    internal fun openDeliverable(deliverable: BrainDeliverableInfo) {
        // A URL is opened in an external app first; if no app can open it, a notice is shown. Only
        // deliverables without a URL open a terminal session.
        deliverable.url?.let { url ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Snackbar.make(
                    binding.root,
                    R.string.brain_deliverable_unavailable,
                    Snackbar.LENGTH_LONG,
                ).show()
            }
            return
        }
        val sessionId = deliverable.sessionId ?: return
        retainingVoiceForChild = voiceConversation.active
        startActivity(
            TerminalActivity.attachIntent(
                this,
                sessionId,
                deliverable.title,
                sessionId.startsWith("herdr:"),
                SettingsStore.load(this).hostId,
            )
        )
    }

    private fun showConnection(statusRes: Int, dotRes: Int) {
        binding.connectionStatus.setText(statusRes)
        binding.connectionStatus.setTextColor(ContextCompat.getColor(this, R.color.ink_muted))
        binding.connectionDot.setBackgroundResource(dotRes)
    }

    private fun showConnectionFailure(text: String, reconnecting: Boolean = true) {
        // Dictation stops and the remote voice session is dropped, but the call stays active, so
        // audio can still queue while offline.
        dictation.cancel()
        connected = false
        brainReady = false
        voiceRemoteReady = false
        transcriptionRequestId = null
        voiceAudioOutbox.beginNewRemoteSession()
        handler.removeCallbacks(snapshotRefresh)
        handler.removeCallbacks(confirmationTimeout)
        binding.progress.visibility = View.GONE
        // Before anything has loaded, the surface is refreshed so the empty state shows instead of
        // a blank screen.
        if (!loaded && adapter.currentList.isEmpty()) renderConversationSurface()
        binding.connectionStatus.text = if (reconnecting) getString(R.string.reconnecting) else text
        binding.connectionStatus.setTextColor(ContextCompat.getColor(this, R.color.red))
        binding.connectionDot.setBackgroundResource(R.drawable.status_dot_error)
        if (voiceConversation.active) showVoiceOfflineQueue()
        updateComposerState()
        // Reconnects after RECONNECT_DELAY_MS only while started. Any earlier reconnect is removed
        // first, so the retries do not pile up.
        if (reconnecting && started) {
            handler.removeCallbacks(reconnect)
            handler.postDelayed(reconnect, RECONNECT_DELAY_MS)
        }
    }

    private fun updateComposerState() {
        val hasText = binding.composerInput.text?.isNotBlank() == true
        // Sending needs a ready connection, no pending request, no call and non-blank text.
        val canSend = connected && brainReady && pendingRequestId == null && !voiceConversation.active && hasText
        binding.sendButton.isEnabled = canSend
        binding.composerInput.isEnabled = !voiceConversation.active
        binding.sendButton.setImageResource(R.drawable.ic_send)
        binding.sendButton.contentDescription = getString(R.string.brain_send)
        binding.modeButton.isEnabled = !voiceConversation.active
        // The cancel button shows while a silent request is pending or the execution events still
        // show one running.
        binding.silentCancelButton.visibility = if (activeSilentRequest() == null) View.GONE else View.VISIBLE
        updateKeepScreenAwake()
        updateImageAttachmentUi()
    }

    private fun chooseOrManageImages() {
        // No attachment changes while importing or while a request that holds the attachment is
        // pending.
        if (imageImporting || pendingRequestId != null) return
        val attachment = imageAttachment
        if (attachment == null) {
            launchImagePicker()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.brain_images_remove, attachment.assets.size))
            .setNegativeButton(R.string.brain_images_remove_action) { _, _ ->
                discardImageAttachment()
            }
            .setPositiveButton(R.string.brain_images_replace) { _, _ ->
                launchImagePicker()
            }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }

    private fun launchImagePicker() {
        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun importImageAttachment(uris: List<Uri>) {
        if (imageImporting) return
        imageImporting = true
        updateImageAttachmentUi()
        // Import runs off the main thread and the result is applied on the UI thread. During a
        // call, the new attachment is also sent to the live remote session.
        imageExecutor.execute {
            runCatching { imageAttachmentStore.import(uris) }
                .onSuccess { attachment ->
                    runOnUiThread {
                        imageAttachment = attachment
                        imageImporting = false
                        if (voiceConversation.active) {
                            imageAttachmentStore.markUsed(attachment.actionId)
                            sendVoiceImageAttachmentUpdate(attachment)
                        }
                        updateImageAttachmentUi()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        imageImporting = false
                        updateImageAttachmentUi()
                        Snackbar.make(
                            binding.root,
                            getString(R.string.brain_images_failed, error.message ?: "unknown error"),
                            Snackbar.LENGTH_LONG,
                        ).show()
                    }
                }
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
        // The composer button is blocked by a pending request, but the call button is not, because
        // calls update the live session.
        binding.attachmentButton.isEnabled = !imageImporting && pendingRequestId == null
        binding.voiceAttachButton.isEnabled = !imageImporting
        binding.voiceAttachButton.contentDescription = if (count > 0) {
            getString(R.string.brain_images_selected, count)
        } else {
            getString(R.string.brain_attach_images)
        }
        // Publish the count only while this screen owns the call or no call is active.
        if (VoiceCallOwnership.shared.owns(this) || !VoiceCallUiState.current().active) {
            VoiceCallUiState.setAttachmentCount(count)
        }
    }

    private fun acceptFloatingAttachment(attachment: BrainImageAttachment) {
        // The attachment is accepted even if an import is running, and the importing flag is
        // cleared.
        imageAttachment = attachment
        imageImporting = false
        if (voiceConversation.active) {
            imageAttachmentStore.markUsed(attachment.actionId)
            sendVoiceImageAttachmentUpdate(attachment)
        }
        updateImageAttachmentUi()
    }

    private fun discardImageAttachment() {
        if (imageAttachment == null) return
        // The current attachment is discarded from the store. During a call the remote session is
        // told there are no images now.
        imageAttachmentStore.discardCurrent()
        imageAttachment = null
        if (voiceConversation.active) {
            sendVoiceImageAttachmentUpdate(null)
        }
        updateImageAttachmentUi()
    }

    private fun sendVoiceImageAttachmentUpdate(attachment: BrainImageAttachment?) {
        // Without a remote session nothing is sent; startRemoteVoiceSession includes the current
        // attachment when it starts the next one.
        val requestId = transcriptionRequestId ?: return
        client?.sendControl(
            "t" to "brain_voice_image_attachment",
            "requestId" to requestId,
            "imageAttachment" to attachment?.toWireMap(),
        )
    }

    private fun startVoiceInput() {
        // Gates run in order: microphone permission, overlay permission, the boundary model for
        // wake-word mode, then a voice profile if verification is on. Each failed gate returns,
        // and its result callback or dialog calls this method again.
        dictation.cancel()
        if (voiceConversation.active) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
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
        // The bypass lasts for one attempt only, so the next call asks for the overlay again if it
        // is still missing.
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
        // Message ids waiting for synthesis are removed from pendingSpeechIds, so a later snapshot
        // can voice them again.
        for (synthesis in pendingSyntheses.values) {
            pendingSpeechIds.remove(synthesis.messageId)
        }
        pendingSyntheses.clear()
        voiceTextOnly = false
        // The callback stops this call with the given reason when the shared ownership asks for
        // it.
        VoiceCallOwnership.shared.acquire(this) { reason ->
            stopVoiceConversation(reason)
        }
        VoiceCallUiState.setSurfaceVisible(this, true)
        // The session gets the stored speakerphone choice and whether the mode is continuous.
        callAudioSession.start(
            voiceSettings.speakerphoneEnabled,
            voiceSettings.interactionMode == VoiceInteractionMode.CONTINUOUS,
        )
        VoiceCallSpeakerController.attach(callAudioSession)
        voiceConversation.start()
        wakeSession.start(voiceSettings.interactionMode, SystemClock.elapsedRealtime())
        handler.removeCallbacks(wakeTicker)
        handler.post(wakeTicker)
        imageAttachment?.let { imageAttachmentStore.markUsed(it.actionId) }
        renderTextReplyButton()
        renderSpeakerphoneButton()
        voiceQueueFullNotified = false
        // The call is marked active before the overlay service starts. If the start throws,
        // stopVoiceConversation undoes this.
        VoiceCallUiState.setActive(true)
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
        // A call can be requested by an external action or by an internal extra. Both are removed
        // once noted, so a repeat of the same intent does nothing.
        val externalRequest = intent?.action == ACTION_GLOBAL_CALL
        val internalRequest = intent?.getBooleanExtra(
            EXTRA_START_GLOBAL_CALL,
            false,
        ) == true
        if (externalRequest || internalRequest) {
            globalCallLaunchGate.request()
            intent?.action = null
            intent?.removeExtra(EXTRA_START_GLOBAL_CALL)
        }
    }

    private fun maybeStartGlobalCall() {
        // Starts the call only when the gate has a request and no call is running.
        if (globalCallLaunchGate.consumeIfReady(true, voiceConversation.active)) {
            startVoiceInput()
        }
    }

    private fun openSideButtonSettings() {
        // Opens a vendor settings screen for the side key; where no app handles it, falls back to
        // the platform voice input settings.
        try {
            startActivity(Intent(ACTION_SAMSUNG_SIDE_KEY_DOUBLE_PRESS_SETTINGS))
        } catch (exception: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
        }
    }

    private fun setSpeakerphoneEnabled(enabled: Boolean) {
        if (!voiceConversation.active) return
        val outcome = VoiceCallSpeakerController.set(this, enabled)
        // If the controller could not apply the change, the button is redrawn from the real route
        // and the toggle goes back.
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
        // During a call the button follows the live audio session; otherwise it shows the stored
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
        // Requires an active call and a started screen. Debug counters and the provider details
        // are reset so each listening phase reports fresh numbers.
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
        speaker.stop()
        // Any reply still playing is cut off before a new listening phase starts.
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
        // The local capture starts first, so audio is queued in the outbox even before the remote
        // session is ready.
        startLocalVoiceCapture()
        startRemoteVoiceSession()
        updateComposerState()
    }

    private fun startRemoteVoiceSession() {
        handler.removeCallbacks(restartVoiceRemote)
        // Outside the ACTIVE wake state there is no remote session; a call waiting for its wake
        // word shows standby.
        if (wakeSession.state != VoiceWakeSession.State.ACTIVE) {
            if (voiceConversation.active) showWakeStandby()
            return
        }
        // There is only one remote session at a time. Offline calls show the queue state and wait
        // for the next onReady or retry.
        if (!voiceConversation.active || !connected || !brainReady || transcriptionRequestId != null) {
            if (voiceConversation.active && (!connected || !brainReady)) showVoiceOfflineQueue()
            return
        }
        callAudioSession.setStandby(false)
        val requestId = UUID.randomUUID().toString()
        transcriptionRequestId = requestId
        voiceRemoteReady = false
        // The outbox is told a new remote session begins before the start message goes out.
        voiceAudioOutbox.beginNewRemoteSession()
        val message = mutableListOf<Pair<String, Any?>>(
            "t" to "brain_voice_start",
            "requestId" to requestId,
            "locale" to Locale.getDefault().toLanguageTag(),
            "sendKeyword" to voiceSettings.sendKeyword,
            "mode" to "call",
            "workflow" to if (voiceTextOnly) WORKFLOW_SILENT else WORKFLOW_STANDARD,
            "modelTier" to voiceSettings.silentModelTier.wireValue,
            "outputMode" to if (voiceTextOnly) "text" else "voice",
            "provider" to voiceSettings.provider.wireValue,
            "technicalTerms" to voiceSettings.technicalTerms,
        )
        imageAttachment?.let { message.add("imageAttachment" to it.toWireMap()) }
        noteVoiceEvent("发起远端会话")
        recordVoiceDiagnostic(
            "remote_start_requested",
            mapOf("preference" to voiceSettings.provider.wireValue),
        )
        // If the start cannot be sent, the id is dropped, so the next retry can request a new
        // session.
        if (client?.sendControl(*message.toTypedArray()) != true) {
            transcriptionRequestId = null
            voiceRemoteReady = false
            showVoiceOfflineQueue()
        } else {
            showVoiceState(R.string.brain_voice_connecting, VoiceLevelView.Mode.CONNECTING)
        }
    }

    private fun startLocalVoiceCapture() {
        // Only one capture at a time. The new capture id makes any earlier model load see a
        // mismatch when it finishes.
        if (voiceCapture != null || voiceModelsLoading) return
        val captureId = UUID.randomUUID().toString()
        voiceCaptureId = captureId
        ensureVoiceModels(captureId)
    }

    private fun stopVoiceInput() {
        // Stops the local capture and the remote session but leaves the call itself active.
        // setTextOnlyReplies uses this to restart listening in the new mode.
        handler.removeCallbacks(voiceDebugTicker)
        binding.voiceDebugStatus.text = ""
        voiceListening = false
        voiceCapture?.stop()
        voiceCapture = null
        voiceCaptureId = null
        transcriptionRequestId?.let {
            client?.sendControl("t" to "brain_voice_stop", "requestId" to it)
        }
        transcriptionRequestId = null
        voiceRemoteReady = false
        // Queued audio is discarded, unlike showConnectionFailure, which keeps it for a new remote
        // session.
        voiceAudioOutbox.clear()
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
        // The wake session stops first so capture callbacks still in flight find it STOPPED and
        // drop their frames.
        wakeSession.stop()
        handler.removeCallbacks(wakeTicker)
        // The call overlay and the global call state are torn down only if this activity really
        // held ownership.
        val releasedAppOwnership = VoiceCallOwnership.shared.release(this)
        if (voiceConversation.active) recordVoiceDiagnostic("call_stopped", mapOf("reason" to reason))
        voiceConversation.stop()
        voiceCompletionMessageId = null
        voiceTurnRequestId = null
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
        // The attachment is consumed with the call unless the caller asks to keep it.
        if (!preserveImageAttachment) {
            imageAttachment?.let { imageAttachmentStore.consume(it.actionId); imageAttachment = null }
        }
        updateImageAttachmentUi()
    }

    private fun startDictation() {
        // Dictation needs a started, idle screen and a host that supports both the silent workflow
        // and dictation.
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
            dictationPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // Starts from the current composer text in the first configured locale.
        dictation.start(binding.composerInput.text?.toString().orEmpty(), voiceSettings,
            resources.configuration.locales[0].toLanguageTag())
    }

    private fun activeSilentRequest(): String? =
        pendingRequestId?.takeIf { pendingWorkflow == WORKFLOW_SILENT }
            ?: SilentModePolicy.activeRequest(latestBrainExecutionEvents)

    private fun cancelSilentExecution() {
        // The request id is read before the dialog opens, so confirming cancels that request even
        // if another one starts meanwhile.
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
        // Turning text-only on needs host support. On refusal the toggle is set back to the
        // current mode.
        if (enabled && !silentCallSupported) {
            binding.voiceTextButton.isChecked = voiceTextOnly
            Snackbar.make(
                binding.root,
                R.string.silent_host_required,
                Snackbar.LENGTH_LONG,
            ).show()
            return
        }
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

    private fun ensureVoiceModels(captureId: String) {
        // Models already loaded start capture at once; otherwise one load runs on the executor.
        voiceModels?.let {
            startVoiceCapture(captureId, it)
            return
        }
        if (voiceModelsLoading) return
        voiceModelsLoading = true
        voiceModelExecutor.execute {
            val loaded = runCatching { OnDeviceVoiceModels(applicationContext) }
            runOnUiThread {
                voiceModelsLoading = false
                // If voiceCaptureId no longer matches or the call ended, these models are closed.
                // If the call still has a capture id, loading starts again for that id.
                if (voiceCaptureId != captureId || !voiceConversation.active) {
                    // The capture changed while loading: discard these models and retry for the current one.
                    loaded.getOrNull()?.close()
                    voiceCaptureId?.takeIf { voiceConversation.active }?.let(::ensureVoiceModels)
                    return@runOnUiThread
                }
                // On success the models are kept for later captures; a load failure ends the call
                // with its message.
                loaded.onSuccess { models ->
                    voiceModels = models
                    startVoiceCapture(captureId, models)
                }.onFailure { handleVoiceFailure(it.message ?: getString(R.string.brain_voice_unavailable)) }
            }
        }
    }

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
            // Local gate for incoming frames. Its wake-word callback starts the remote session,
            // but only while this capture is current and the wake session is ACTIVE.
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
            // Records whether the lazy monitor was ever created, so closing the capture does not
            // create one just to close it.
            private var boundaryMonitorUsed = false
            private val boundaryMonitor by lazy {
                LocalBoundaryAudioMonitor(
                    {
                        // The decoder is built only after the model files pass verification; a
                        // failed check throws into the monitor's error path.
                        val files = BoundaryModelFiles(applicationContext)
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
                // Returns false, refusing the frame, for a stale capture or a stopped wake
                // session.
                if (voiceCaptureId != captureId || wakeSession.state == VoiceWakeSession.State.STOPPED) return false
                val epoch = localGate.accept(samples, SystemClock.elapsedRealtime())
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
                // The gate and any monitor created are released when the capture closes.
                localGate.close()
                if (boundaryMonitorUsed) boundaryMonitor.close()
            }

            override fun takeAuthorizedPreRoll(): List<ShortArray> = localGate.takeApprovedPreRoll()

            override fun onLevel(level: Float) {
                runOnUiThread {
                    if (voiceCaptureId != captureId) return@runOnUiThread
                    voiceDbgFrames++
                    val displayLevel = if (wakeSession.localStandby) level * 0.08f else level
                    binding.voiceCallLevel.setLevel(displayLevel)
                    VoiceCallUiState.setLevel(displayLevel)
                }
            }

            // The gate and probability callbacks only write volatile debug fields, so they do not
            // hop to the UI thread.
            override fun onSpeechGate(audible: Boolean) { voiceDbgAudible = audible }

            override fun onSpeechProbability(probability: Float, threshold: Float) {
                voiceDbgProbability = probability
                voiceDbgThreshold = threshold
                if (probability > voiceDbgProbabilityPeak) voiceDbgProbabilityPeak = probability
            }

            override fun onSpeechDetected() {
                runOnUiThread {
                    if (voiceCaptureId == captureId && wakeSession.state == VoiceWakeSession.State.ACTIVE) {
                        // Possible speech is recorded with the VAD values at this moment, before
                        // it is accepted or rejected.
                        recordVoiceDiagnostic(
                            "speech_candidate",
                            mapOf("vadProbability" to voiceDbgProbability, "vadThreshold" to voiceDbgThreshold),
                        )
                        // The barge-in gate decides whether a reply is playing that should be
                        // muted while the speech is checked.
                        if (voiceBargeInGate.onPotentialSpeechStarted(omniResponding, realtimePlayer.hasPendingOutput())) {
                            // 先静音播放等待验证，超时后恢复。
                            realtimePlayer.muteForVerification()
                            handler.removeCallbacks(restorePotentialSpeechPlayback)
                            handler.postDelayed(restorePotentialSpeechPlayback, POTENTIAL_SPEECH_MUTE_MS)
                        }
                        showVoiceState(R.string.brain_voice_verifying, VoiceLevelView.Mode.LISTENING)
                    }
                }
            }

            override fun onAuthorizedSpeechDetected() {
                runOnUiThread {
                    if (voiceCaptureId == captureId && wakeSession.state == VoiceWakeSession.State.ACTIVE) {
                        // Accepted speech is reported to the wake session before any interruption
                        // is decided.
                        wakeSession.userSpeech()
                        recordVoiceDiagnostic("speech_accepted")
                        handler.removeCallbacks(restorePotentialSpeechPlayback)
                        // When the gate confirms a barge-in, both audio paths stop and later
                        // chunks of the old reply are dropped.
                        if (voiceBargeInGate.onAuthorizedSpeechStarted(omniResponding, realtimePlayer.hasPendingOutput())) {
                            // 确认为真人开口后打断当前播报。
                            voiceInterruptionPending = true
                            realtimePlayer.interrupt()
                            speaker.stop()
                            omniResponding = false
                        }
                        showListeningStatus()
                    }
                }
            }

            override fun onAuthorizedAudio(pcm16: ByteArray) {
                // The block runs only if wakeSession.forward accepts the epoch of the last passed
                // frame, so audio from a closed input is not queued.
                wakeSession.forward(frameEpoch) {
                    if (voiceCaptureId != captureId) return@forward
                    // A full outbox drops this audio. The notice appears once per capture, while
                    // every drop is still noted and recorded.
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
                        voiceDbgCapturedBytes += pcm16.size
                        flushVoiceAudioOutbox()
                    }
                }
            }

            override fun onUtteranceCommitted() {
                // If forward refuses the commit, nothing is committed and the UI is not updated.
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
                    // If the gate had muted playback for this speech, playback resumes.
                    if (voiceBargeInGate.onPotentialSpeechRejected()) {
                        // 拒绝时恢复被静音的播报。
                        realtimePlayer.resumeAfterRejectedSpeech()
                    }
                    voiceInterruptionPending = false
                    showVoiceState(R.string.brain_voice_ignored, VoiceLevelView.Mode.LISTENING)
                    // The "ignored" state stays for VOICE_REJECTED_MESSAGE_MS, and then the normal
                    // state returns if this capture is still current.
                    handler.postDelayed({
                        if (voiceCaptureId == captureId) restoreVoiceStateAfterRejectedSpeech()
                    }, VOICE_REJECTED_MESSAGE_MS)
                }
            }

            override fun onEnrollmentSample(embedding: FloatArray) {
                // 注册样本在此忽略。
            }

            override fun onError(message: String) {
                // Capture errors from a stale capture are ignored; errors from the current one end
                // the call.
                runOnUiThread { if (voiceCaptureId == captureId) handleVoiceFailure(message) }
            }
        })
        voiceCapture = capture
        // The capture is stored before start, so callbacks fired during start already find it
        // current.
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
        // Can run on the capture thread, so the failure handling is moved to the UI thread. Audio
        // stays queued until the wake session allows draining, a session id exists and the remote
        // side is ready.
        if (!wakeSession.canDrainAuthorizedAudio) return
        val requestId = transcriptionRequestId
        if (requestId == null) { noteVoiceEvent("拦截: 无远端会话(requestId=null)"); return }
        if (!voiceRemoteReady) { noteVoiceEvent("拦截: 远端未就绪(ready=false)"); return }
        // The outbox calls the first function for each audio chunk and the second for each commit.
        // Sent bytes are counted only when the client took the chunk.
        val flushed = voiceAudioOutbox.flush(
            { bytes -> (client?.sendControl("t" to "brain_voice_input_audio", "requestId" to requestId, "data" to bytes) == true)
                .also { if (it) voiceDbgSentBytes += bytes.size } },
            { client?.sendControl("t" to "brain_voice_commit", "requestId" to requestId) == true },
        )
        if (!flushed) runOnUiThread { finishVoiceSession(requestId, R.string.brain_voice_failed) }
    }

    private fun finishVoiceSession(requestId: String, failureRes: Int) {
        // A newer remote session may have replaced the failed one by now; that one is left alone.
        if (requestId != transcriptionRequestId) return
        client?.sendControl("t" to "brain_voice_stop", "requestId" to requestId)
        // The call stays up: queued audio is kept and a new remote session is retried.
        markVoiceRemoteUnavailable(getString(failureRes))
    }

    private fun handleRealtimeVoiceReady(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        // A ready message for any other session, or after the call ended, is ignored.
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        voiceRemoteReady = true
        activeVoiceProvider = msg.string("provider")
        activeVoiceModel = msg.string("model")
        voiceConnectLatencyMs = msg.int("connectLatencyMs") ?: 0
        noteVoiceEvent("远端就绪: ${voiceProviderDisplayName(activeVoiceProvider.orEmpty())}")
        renderVoiceProviderStatus()
        recordVoiceDiagnostic(
            "remote_ready",
            mapOf(
                "model" to activeVoiceModel,
                "connectLatencyMs" to voiceConnectLatencyMs,
            ),
        )
        // Audio queued before the remote side was ready is sent now.
        flushVoiceAudioOutbox()
        showListeningStatus()
    }

    private fun handleRealtimeTranscript(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        val text = msg.string("text")?.trim().orEmpty()
        if (text.isEmpty()) return
        noteVoiceEvent("转写: ${text.take(14)}")

        // Partial transcripts only update the caption draft.
        if (msg.boolean("final") != true) {
            voiceDraft = text
            showVoiceDraft(voiceDraft)
            return
        }

        // A final transcript is reported to the outbox, and any audio that was waiting is flushed.
        voiceAudioOutbox.acknowledgeTranscript()
        flushVoiceAudioOutbox()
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
        if (voiceInterruptionPending || voiceTextOnly) return
        val data = msg.bytes("data") ?: return
        // A missing sample rate defaults to 24000 Hz.
        val sampleRate = msg.int("sampleRate") ?: 24_000
        // If the player refuses a chunk, the call ends.
        if (!realtimePlayer.enqueue(data, sampleRate)) {
            handleVoiceFailure(getString(R.string.brain_voice_audio_failed))
        }
    }

    private fun handleRealtimeText(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        if (requestId != transcriptionRequestId || !voiceConversation.active) return
        val delta = msg.string("text").orEmpty()
        // Deltas are appended, and a final message replaces the whole draft. Example: "Hel" then
        // "lo" gives "Hello"; a final "Hello." replaces it.
        omniReplyDraft = if (msg.boolean("final") == true) {
            delta.trim()
        } else {
            omniReplyDraft + delta
        }
        // The caption shows only the last 96 characters of the trimmed reply.
        val preview = omniReplyDraft.trim().takeLast(MAX_REALTIME_REPLY_PREVIEW_CHARS)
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
                // The finished reply is remembered as boundary context before the draft is
                // cleared.
                if (omniReplyDraft.isNotBlank()) {
                    boundaryPreviousAssistant = omniReplyDraft.takeLast(1000)
                }
                // Reports whether this turn produced reply text, with the current time, so the
                // wake session can schedule parking.
                wakeSession.responseFinished(omniReplyDraft.isNotBlank(), SystemClock.elapsedRealtime())
                noteVoiceEvent("远端聆听中")
                handler.removeCallbacks(restorePotentialSpeechPlayback)
                voiceToolCue.stopActivity()
                realtimePlayer.resumeAfterRejectedSpeech()
                omniResponding = false
                voiceInterruptionPending = false
                voiceBargeInGate.onListening()
                voiceDraft = ""
                omniReplyDraft = ""
                // finishResponse is called after the barge-in state is reset, and then the queued
                // audio for the next turn is flushed.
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
                // A responding status turns off the rejected-speech mute and marks the call as
                // waiting for the reply.
                omniResponding = true
                voiceInterruptionPending = false
                voiceBargeInGate.onResponseStarted()
                omniReplyDraft = ""
                voiceConversation.transcriptionSent()
                showVoiceState(R.string.brain_voice_waiting, VoiceLevelView.Mode.THINKING)
            }
            "echo" -> {
                // Echo means the captured speech was not treated as user input: the draft is
                // dropped and the earlier state is shown again.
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
                // The wake session learns whether a tool just started, so parking can take it into
                // account.
                wakeSession.toolActivity(msg.string("toolPhase") == "started")
                recordVoiceDiagnostic(
                    "tool_" + (msg.string("toolPhase") ?: "active"),
                    mapOf("toolName" to (msg.string("toolName") ?: "unknown")),
                )
                binding.voiceCallLevel.mode = VoiceLevelView.Mode.TOOL
                VoiceCallUiState.setMode(VoiceLevelView.Mode.TOOL)
                // The activity cue plays only for a started tool and only in voice mode.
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
                    showVoiceState(R.string.brain_voice_using_tool, VoiceLevelView.Mode.TOOL)
                }
            }
            "notification" -> {
                // Only an agent_completion notification plays a cue, and never in text-only mode.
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
        // Tapping an item opens it like a timeline tool item. The panel hides when the view has no
        // items.
        binding.voiceToolResult.bind(view, ::openVoiceToolItem)
        binding.voiceToolResultPanel.isVisible = view.items.isNotEmpty()
    }

    private fun clearVoiceToolView() {
        binding.voiceToolResult.clear()
        binding.voiceToolResultPanel.isVisible = false
    }

    private fun handleRealtimeVoiceError(msg: ControlMessage) {
        // The error is noted for debugging even when it belongs to another session; only the
        // current session is marked unavailable.
        val errorPreview = msg.string("error")?.take(24) ?: "未知"
        noteVoiceEvent("远端错误: $errorPreview")
        val requestId = msg.string("requestId") ?: return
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
        // A remote stop keeps the call up and schedules a new session through
        // markVoiceRemoteUnavailable.
        markVoiceRemoteUnavailable(getString(R.string.brain_voice_remote_unavailable))
    }

    private fun handleTranscriptionResult(msg: ControlMessage) {
        val requestId = msg.string("requestId") ?: return
        // Handles transcription results for the current session: errors end the call, partial
        // results update the caption, and final results are checked for the send keyword.
        if (requestId != transcriptionRequestId) return

        val error = msg.string("error")
        if (error != null) {
            handleVoiceFailure(error)
            return
        }

        val text = msg.string("text")?.trim().orEmpty()
        if (text.isEmpty()) return
        if (msg.boolean("final") != true) {
            showVoiceDraft(VoiceSendCommand.append(voiceDraft, text))
            return
        }

        // parse separates the send keyword from the text. Text without the keyword is added to the
        // draft and not sent.
        val command = VoiceSendCommand.parse(text, voiceSettings.sendKeyword)
        voiceDraft = VoiceSendCommand.append(voiceDraft, command.text)
        showVoiceDraft(voiceDraft)
        if (!command.shouldSend) {
            showListeningStatus()
            return
        }

        // A send keyword with nothing before it sends nothing.
        if (voiceDraft.isBlank()) {
            showListeningStatus()
            return
        }

        // The transcription is finished before sendMessage runs.
        finishTranscriptionForSend(requestId)
        sendMessage()
    }

    private fun showListeningStatus() {
        // The wake states take priority: a closed input shows as closed, and a session waiting for
        // its wake word shows standby.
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
            // When the remote side becomes ready, the offline caption is cleared, but only if that
            // caption is still the one showing.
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
        // After rejected speech, the call shows speaking if a reply is still playing or arriving,
        // and listening otherwise.
        if (omniResponding || realtimePlayer.hasPendingOutput()) {
            showVoiceState(R.string.brain_voice_speaking, VoiceLevelView.Mode.SPEAKING)
        } else {
            showListeningStatus()
        }
    }

    private fun showVoiceState(
        label: Int,
        state: VoiceLevelView.Mode,
    ) {
        binding.voiceCallPanel.contentDescription = getString(label)
        binding.voiceCallLevel.setMode(state)
        // Only the owner updates the shared call state, so a second activity does not change the
        // overlay.
        if (VoiceCallOwnership.shared.owns(this)) VoiceCallUiState.setMode(state)
    }

    private fun showVoiceOfflineQueue() {
        if (!voiceConversation.active) return
        // A session waiting for its wake word shows standby instead of the offline queue.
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
        // Stops the local capture and sends brain_transcribe_finish for the session.
        voiceListening = false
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
        // Clears both captions, the status caption state and the tool panel before the call UI
        // shows.
        voiceStatusCaptionState.clear(); binding.voiceBrainCaption.text = ""; binding.voiceBrainCaption.visibility = View.GONE
        clearVoiceToolView()
        renderVoiceProviderStatus(); renderVoiceCall()
    }

    private fun renderConversationSurface() {
        // BrainSurfaceVisibility chooses between the call panel, the timeline and the empty state
        // from the call state and whether the timeline has items.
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
        // During a call the toolbar, connection bar, dividers and composer are hidden, and the
        // system bars turn transparent over the call background.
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
        ViewCompat.requestApplyInsets(binding.root)
        window.statusBarColor = ContextCompat.getColor(this, if (visible) android.R.color.transparent else R.color.paper)

        window.navigationBarColor = ContextCompat.getColor(this, if (visible) android.R.color.transparent else R.color.navigation_bar)
        // Navigation bar contrast and divider color exist only from Android Q (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = !visible
            window.navigationBarDividerColor = if (visible) android.graphics.Color.TRANSPARENT else ContextCompat.getColor(this, R.color.navigation_bar)
        }
        val controller = WindowCompat.getInsetsController(window, binding.root)
        controller.isAppearanceLightStatusBars = !visible && resources.getBoolean(R.bool.light_system_bars)
        controller.isAppearanceLightNavigationBars = false
        updateKeepScreenAwake()
    }

    private fun renderVoiceProviderStatus(responseLatencyMs: Int? = null) {
        val model = activeVoiceModel.orEmpty().ifBlank { "—" }
        // A response latency, when given, replaces the connect latency in the description.
        val latency = responseLatencyMs ?: voiceConnectLatencyMs
        val selectedProvider = activeVoiceProvider ?: voiceSettings.provider.wireValue
        // The short label follows the active provider and falls back to the stored choice. The
        // description names model and latency only once a provider is active.
        binding.voiceProviderStatus.text = when (selectedProvider) {
            "bailian" -> getString(R.string.voice_provider_compact_bailian)
            "volcengine" -> getString(R.string.voice_provider_compact_volcengine)
            else -> getString(R.string.voice_provider_compact_auto)
        }
        binding.voiceProviderStatus.contentDescription = when (activeVoiceProvider) {
            "volcengine" -> getString(R.string.voice_provider_active_volcengine, model, latency)
            "bailian" -> getString(R.string.voice_provider_active_bailian, model, latency)
            else -> getString(R.string.voice_provider_connecting, voiceProviderDisplayName(selectedProvider))
        }
    }

    private fun showVoiceProviderMenu() {
        val selectedProvider = voiceSettings.provider
        PopupMenu(this, binding.voiceProviderStatus).apply {
            // Item ids are index plus one, because id 0 is reserved; the click handler subtracts
            // one to find the entry.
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
            // Here item ids equal the entry index, and getOrNull ignores ids outside the range.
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
        // Wake-word mode needs the boundary model first. Then the current wake session and remote
        // session end and the mode is saved.
        if (!ensureWakeBoundaryModel(mode)) return
        wakeSession.stop()
        closeWakeRemoteSession()
        voiceSettings = VoiceSettingsStore(this).setInteractionMode(mode)
        // A live call restarts in the new mode. Wake-word mode waits in standby, and continuous
        // mode opens a remote session right away.
        if (voiceConversation.active) {
            wakeSession.start(mode, SystemClock.elapsedRealtime())
            callAudioSession.setStandby(mode == VoiceInteractionMode.WAKE_WORD)
            if (mode == VoiceInteractionMode.WAKE_WORD) showWakeStandby() else startRemoteVoiceSession()
        }
        renderVoiceCall()
    }

    private fun ensureWakeBoundaryModel(mode: VoiceInteractionMode): Boolean {
        // Continuous mode needs no model. Wake-word mode with a missing model shows the
        // preparation panel and returns false.
        if (mode != VoiceInteractionMode.WAKE_WORD || BoundaryModelFiles(this).isReady()) return true
        showWakeBoundaryPreparation()
        return false
    }

    private fun showWakeBoundaryPreparation() {
        binding.boundaryPreparation.visibility = View.VISIBLE
        // Once the model is ready, the same button switches to wake-word mode and starts the call;
        // before that, it downloads.
        binding.boundaryPrepareButton.setOnClickListener {
            if (BoundaryModelFiles(this).isReady()) {
                binding.boundaryPreparation.visibility = View.GONE
                switchVoiceInteractionMode(VoiceInteractionMode.WAKE_WORD)
                startVoiceInput()
            } else {
                downloadWakeBoundaryModel()
            }
        }
        // The fallback switches to continuous mode and starts the call without the model.
        binding.boundaryContinuousButton.setOnClickListener {
            binding.boundaryPreparation.visibility = View.GONE
            switchVoiceInteractionMode(VoiceInteractionMode.CONTINUOUS)
            startVoiceInput()
        }
    }

    private fun downloadWakeBoundaryModel() {
        if (boundaryDownloadRunning) return
        boundaryDownloadRunning = true
        binding.boundaryPrepareButton.isEnabled = false
        binding.boundaryPreparationStatus.text = getString(R.string.voice_boundary_prepare_progress, 0)
        val files = BoundaryModelFiles(applicationContext)
        boundaryDownloadExecutor.execute {
            // Progress reports repeat the same percentage, so only changes post a UI update.
            // lastPercent is used only on the download thread.
            var lastPercent = -1
            val result = runCatching {
                files.install { percent ->
                    if (percent == lastPercent) return@install
                    lastPercent = percent
                    runOnUiThread {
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
                // If the activity was destroyed meanwhile, nothing is updated. After a success the
                // button offers to start; after a failure it offers the download again.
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
        // Stops the remote session and drops its queued audio and playback, but keeps the local
        // capture running for the wake word.
        val requestId = transcriptionRequestId
        transcriptionRequestId = null
        voiceRemoteReady = false
        if (requestId != null) {
            client?.sendControl("t" to "brain_voice_stop", "requestId" to requestId)
        }
        voiceAudioOutbox.clear()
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
        // The wake session is parked first, then the remote session is closed, and the audio route
        // goes to standby.
        wakeSession.park()
        closeWakeRemoteSession()
        callAudioSession.setStandby(true)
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
        // Works only while the input is in DRAINING; a second finish after the state moves on does
        // nothing.
        if (!voiceConversation.active || wakeSession.state != VoiceWakeSession.State.DRAINING) return
        flushVoiceAudioOutbox()
        recordVoiceDiagnostic(
            "local_input_stopped",
            mapOf("detector" to if (localTranscript == null) "privacy_timeout" else "sensevoice-2024-stop-v1")
        )
        if (localTranscript != null) {
            // A stop-word ending is saved as a learning example with the previous user and
            // assistant context and the matched text.
            val example = VoiceBoundaryLearningStore.Example(
                UUID.randomUUID().toString(),
                VoiceBoundaryLearningStore.Label.MANUAL_END,
                boundaryPreviousUser,
                boundaryPreviousAssistant,
                localTranscript,
                "sensevoice-2024-stop-v1"
            )
            voiceModelExecutor.execute {
                // Saving runs on the model executor, and a failed save is ignored.
                runCatching { VoiceBoundaryLearningStore(applicationContext).record(example) }
            }
        }
        binding.voiceUserCaption.setText(R.string.voice_boundary_input_closed)
        // Standby starts now only if no reply is still playing or arriving; otherwise the reply
        // finishes first.
        if (!omniResponding && !realtimePlayer.hasPendingOutput()) {
            callAudioSession.setStandby(true)
            showVoiceState(R.string.voice_boundary_input_closed, VoiceLevelView.Mode.WAITING_WAKE)
        }
    }

    private fun showWakeStandby() {
        showVoiceState(R.string.voice_wake_standby, VoiceLevelView.Mode.WAITING_WAKE)
        // The hint names the configured wake word, and the provider label shows local listening.
        binding.voiceUserCaption.text = getString(R.string.voice_wake_hint, voiceSettings.wakeWord)
        binding.voiceProviderStatus.setText(R.string.voice_wake_local)
        if (voiceStatusCaptionState.clearOfflineForRemoteReady()) {
            binding.voiceBrainCaption.text = ""
            binding.voiceBrainCaption.isVisible = false
        }
    }

    private fun switchVoiceProvider(provider: VoiceProviderPreference) {
        // Choosing the same provider does nothing. A new one is saved, and during a call it
        // replaces the live remote session.
        if (provider == voiceSettings.provider) return
        voiceSettings = VoiceSettingsStore(this).setProvider(provider)
        renderVoiceProviderStatus()
        if (!voiceConversation.active) return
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
        // Unknown provider values show the automatic label.
        val resource = when (provider) {
            "bailian" -> R.string.voice_provider_bailian
            "volcengine" -> R.string.voice_provider_volcengine
            else -> R.string.voice_provider_auto
        }
        return getString(resource)
    }

    private fun recordVoiceDiagnostic(event: String, fields: Map<String, Any?> = emptyMap()) {
        // Always recorded locally, and sent to the host only when connected. The request id field
        // is added only while a session exists.
        val provider = activeVoiceProvider ?: voiceSettings.provider.wireValue
        VoiceDiagnostics.record(
            this,
            event,
            transcriptionRequestId,
            provider,
            fields
        )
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
        // SilentModePolicy combines the user setting, the started state, a running call or
        // dictation, and a running silent request.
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
        // Offline, nothing is requested and false is returned, so the caller ends the call. The
        // text is normalized for speech, while the locale is chosen from the original text.
        if (!connected) return false
        val requestId = UUID.randomUUID().toString()
        val spoken = BrainSpeechText.normalize(text)
        val sent = client?.sendControl(
            "t" to "brain_synthesize",
            "requestId" to requestId,
            "text" to spoken,
            "locale" to BrainSpeechText.localeFor(text).toLanguageTag()
        ) == true
        if (sent) pendingSyntheses[requestId] = PendingSynthesis(messageId)
        return sent
    }

    private fun handleSynthesisResult(message: ControlMessage) {
        val requestId = message.string("requestId") ?: return
        // Results for unknown or already handled requests are dropped.
        val pending = pendingSyntheses.remove(requestId) ?: return
        // If text-only mode was turned on while synthesis ran, the audio is discarded and the turn
        // ends silently.
        if (voiceTextOnly && voiceConversation.active) {
            pendingSpeechIds.remove(pending.messageId)
            finishPendingSpeechSilently()
            return
        }
        val audio = message.bytes("data")
        val error = message.string("error")
        // A missing result, an error or a refused playback drops the message from
        // pendingSpeechIds. It ends the call only when that message was the turn's closing reply.
        if (error != null || audio == null || !speaker.play(pending.messageId, audio)) {
            pendingSpeechIds.remove(pending.messageId)
            if (pending.messageId == voiceCompletionMessageId) stopVoiceConversation()
            Snackbar.make(binding.root, R.string.brain_tts_unavailable, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun finishPendingSpeechSilently() {
        pendingSyntheses.values.forEach { pendingSpeechIds.remove(it.messageId) }
        pendingSyntheses.clear()
        // Pending syntheses are always cleared. Only a turn still waiting for its closing reply
        // resumes listening here.
        if (voiceCompletionMessageId == null) return
        voiceCompletionMessageId = null
        voiceTurnRequestId = null
        if (voiceConversation.speechFinished() && started && connected) beginListening()
    }

    private fun handleVoiceFailure(message: String) {
        // Any voice failure ends the whole call and shows its message.
        stopVoiceConversation()
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    private fun markVoiceRemoteUnavailable(message: String) {
        // The remote session is dropped while the call stays up. Messages containing "not
        // configured" are not retried, because a retry would fail the same way.
        voiceRemoteReady = false
        transcriptionRequestId = null
        voiceAudioOutbox.beginNewRemoteSession()
        if (!voiceConversation.active) return
        showVoiceOfflineQueue()
        binding.voiceBrainCaption.text = message
        if (!message.contains("not configured", ignoreCase = true)) {
            handler.removeCallbacks(restartVoiceRemote)
            handler.postDelayed(restartVoiceRemote, VOICE_REMOTE_RETRY_MS)
        }
    }

    private fun spokenPreferenceKey(): String {
        // Spoken ids are stored per host, with "default" used for a blank host id.
        val hostId = SettingsStore.load(this).hostId.ifBlank { "default" }
        return "spoken:$hostId"
    }

    private fun loadSpokenMessageIds(): Set<String> =
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .getStringSet(spokenPreferenceKey(), emptySet())
            ?.toSet()
            ?: emptySet()

    // Keeps only the spoken ids that still belong to the latest 200 messages.
    private fun saveSpokenMessageIds(ids: Set<String>, currentMessages: List<BrainMessageInfo>) {
        // Example: with ids {a, b} where only b is among the latest 200 messages, only {b} is
        // stored.
        val currentIds = currentMessages.takeLast(MAX_SPOKEN_MESSAGES).map { it.id }.toSet()
        val editor = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        editor.putStringSet(spokenPreferenceKey(), ids.intersect(currentIds).toSet())
        editor.apply()
    }

    private fun rejectToolRequest(message: ControlMessage) {
        // Tool requests without an id get no answer; every other one is refused, because this
        // client offers no tools.
        val id = message.string("id") ?: return
        client?.sendControl(
            "t" to "tool_response",
            "id" to id,
            "ok" to false,
            "error" to "The Android Brain does not expose peer tools"
        )
    }

    companion object {
        private const val ACTION_GLOBAL_CALL = "com.norrovel.android.action.GLOBAL_CALL"
        private const val ACTION_SAMSUNG_SIDE_KEY_DOUBLE_PRESS_SETTINGS =
            "com.samsung.android.intent.action.SIDE_KEY_DOUBLE_PRESS_SETTINGS"
        private const val CONFIRMATION_TIMEOUT_MS = 15000L
        private const val EXTRA_CLEAR_SOURCE_SESSION = "com.norrovel.android.extra.CLEAR_SOURCE_SESSION"
        private const val EXTRA_SOURCE_SESSION_ID = "com.norrovel.android.extra.SOURCE_SESSION_ID"
        private const val EXTRA_START_GLOBAL_CALL = "com.norrovel.android.extra.START_GLOBAL_CALL"
        /**
         * 67108864 bytes is 64 MiB, the outbox limit for queued call audio.
         */
        private const val MAX_OFFLINE_VOICE_BYTES = 67108864
        private const val MAX_REALTIME_REPLY_PREVIEW_CHARS = 96
        private const val MAX_SPOKEN_MESSAGES = 200
        /**
         * How long playback stays muted while possible speech is checked before it resumes.
         */
        private const val POTENTIAL_SPEECH_MUTE_MS = 750L
        private const val PREFERENCES = "brain_preferences"
        private const val RECONNECT_DELAY_MS = 3000L
        /**
         * Snapshot polling interval while connected.
         */
        private const val SNAPSHOT_REFRESH_MS = 1500L
        private const val STATE_SOURCE_SESSION_ID = "brain_source_session_id"
        private const val VOICE_REJECTED_MESSAGE_MS = 1200L
        private const val VOICE_REMOTE_RETRY_MS = 3000L

        private const val WORKFLOW_STANDARD = "standard"
        private const val WORKFLOW_SILENT = "silent"

        internal fun applyVoiceTopActionInsets(
            baseTopMargin: Int,
            baseEndMargin: Int,
            view: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The system bar insets are added to the base margins. The right inset goes to the end
            // margin, and the insets are returned unconsumed for other views.
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = baseTopMargin + systemBars.top
                marginEnd = baseEndMargin + systemBars.right
            }
            return insets
        }

        private const val CONFIRMATION_TIMEOUT_MILLIS = 15_000L

        private const val VOICE_AUDIO_OUTBOX_BYTES = 64 * 1024 * 1024

        // Called when queued voice audio could not be sent because the connection dropped.
        private fun onOutboxConnectionLost(activity: BrainActivity, requestId: String) {
            activity.noteVoiceEvent("发送失败: 连接断开")
            if (activity.transcriptionRequestId != requestId || !activity.voiceConversation.active) return
            activity.showConnectionFailure(activity.getString(R.string.disconnected))
        }

        /**
         * SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward, and that instance
         * receives the intent in onNewIntent.
         */
        fun intent(context: Context): Intent = Intent(context, BrainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        fun globalIntent(context: Context): Intent = intent(context)
            .putExtra(EXTRA_CLEAR_SOURCE_SESSION, true)

        fun fromSessionIntent(context: Context, sessionId: String): Intent = intent(context)
            .putExtra(EXTRA_SOURCE_SESSION_ID, sessionId.take(256))

        fun globalCallIntent(context: Context): Intent = globalIntent(context).apply {
            putExtra(EXTRA_START_GLOBAL_CALL, true)
            // NEW_TASK lets callers outside an activity start the call screen.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
