package com.norrovel.android.brain

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.BrainConversationSummaryInfo
import com.norrovel.android.protocol.BrainDeliverableInfo
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.BrainTaskInfo
import com.norrovel.android.protocol.BrainToolDescriptorInfo
import com.norrovel.android.protocol.BrainToolResultInfo
import com.norrovel.android.protocol.ExecutionForkEventInfo
import com.norrovel.android.protocol.VoiceToolViewInfo
import com.norrovel.android.protocol.VoiceToolViewItemInfo
import com.norrovel.android.protocol.VoiceUsageInfo
import java.util.UUID

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private companion object {
        /**
         * How long a sent request may wait for acceptance before the confirmation timeout acts on
         * it.
         */
        private const val CONFIRMATION_TIMEOUT_MILLIS = 15_000L
    }

    private lateinit var binding: ActivityBrainBinding
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var adapter: BrainTimelineAdapter
    private lateinit var imageAttachmentStore: BrainImageAttachmentStore
    private var client: NorrovelClient? = null
    private var connected = false
    private var brainReady = false
    private var loaded = false
    private var started = false
    private var silentSupported = false
    private var dictationSupported = false
    private var silentCallSupported = false
    private var timelineHasItems = false
    private var imageAttachment: BrainImageAttachment? = null
    private var pendingImageAttachment: BrainImageAttachment? = null
    private var pendingRequestId: String? = null
    private var pendingText: String? = null
    private var pendingWorkflow = "standard"
    private var pendingModelTier = "advanced"
    private var pendingAccepted = false
    private var latestVoiceUsage: VoiceUsageInfo? = null
    @Volatile private var transcriptionRequestId: String? = null
    private var voiceTurnRequestId: String? = null
    @Volatile private var voiceSettings: VoiceSettings = VoiceSettings()
    private var voiceCompletionMessageId: String? = null
    private var voiceTextOnly = false
    private val entryContext = BrainEntryContext()
    private val voiceConversation = VoiceConversation()
    private var latestBrainTasks: List<BrainTaskInfo> = emptyList()
    private var latestBrainHistory: List<BrainConversationSummaryInfo> = emptyList()
    private var latestBrainMessages: List<BrainMessageInfo> = emptyList()
    private var latestAllBrainMessages: List<BrainMessageInfo> = emptyList()
    private var latestBrainToolResults: List<BrainToolResultInfo> = emptyList()
    private var latestBrainDeliverables: List<BrainDeliverableInfo> = emptyList()
    private var latestBrainExecutionEvents: List<ExecutionForkEventInfo> = emptyList()
    private val pendingSpeechIds = mutableSetOf<String>()

    override fun onPtyOutput(sid: Int, data: ByteArray) = Unit

    private val reconnect = Runnable { connectNow() }

    /**
     * Runs only if the request is still pending and unaccepted. A text-only request, or one whose
     * user message with images already shows up in the snapshot, is dropped. Otherwise the user
     * can retry, and the retry reuses the same request id.
     */
    private val confirmationTimeout = Runnable {
        if (pendingRequestId != null && !pendingAccepted) {
            binding.composerStatus.setText(R.string.brain_accept_timeout)
            val shownPending = imageAttachment == null ||
                latestAllBrainMessages.any {
                    it.role == "user" && it.text == pendingText && it.images.isNotEmpty()
                }
            if (shownPending) {
                clearPendingRequest()
            } else {
                Snackbar.make(binding.root, R.string.brain_attachment_send_interrupted, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry) { resendPendingRequest() }
                    .show()
            }
        }
    }

    private fun connectNow() {
        // Capability flags start false again so that each new connection has to report them.
        silentSupported = false
        dictationSupported = false
        silentCallSupported = false
        // Cancel any queued reconnect so that only one client is ever created.
        handler.removeCallbacks(reconnect)
        client?.disconnect()
        connected = false
        brainReady = false
        if (!loaded) binding.progress.visibility = View.VISIBLE
        val settings = SettingsStore.load(this)
        // On a settings error, no client is built and `client` keeps the old, disconnected
        // instance.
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
        // Read before `loaded` is set, so this is true only for the first snapshot after the
        // activity starts.
        val firstRender = !loaded
        loaded = true
        binding.progress.visibility = View.GONE
        // Only "brain" messages are kept here, while `latestAllBrainMessages` also keeps user
        // messages for the timeout check.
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
            // The input is cleared only if it still holds the sent text, so anything typed since
            // sending is kept.
            if (confirmed && binding.composerInput.text?.toString() == pendingText) {
                binding.composerInput.text?.clear()
            }
            if (confirmed) {
                pendingImageAttachment?.let { attachment ->
                    imageAttachmentStore.consume(attachment.actionId)
                    // A different image picked after sending stays attached.
                    if (imageAttachment?.actionId == attachment.actionId) imageAttachment = null
                    updateImageAttachmentUi()
                }
                entryContext.consume()
                clearPendingRequest()
            }
        }
        // No new voice turn is looked up while a completion message is still being spoken.
        val voiceTask = voiceTurnRequestId
            ?.takeIf { voiceConversation.active && voiceCompletionMessageId == null }
            ?.let { requestId -> tasks.find { it.requestId == requestId } }
        if (voiceTask != null && (voiceTask.status == "completed" || voiceTask.status == "failed")) {
            latestBrainMessages.lastOrNull { it.taskId == voiceTask.taskId }?.let { message ->
                if (pendingSpeechIds.contains(message.id)) return@let
                if (voiceTextOnly) {
                    voiceTurnRequestId = null
                    // With text-only replies there is nothing to speak, so listening resumes as
                    // soon as earlier speech is done.
                    if (voiceConversation.speechFinished() && started && connected) beginListening()
                } else {
                    voiceCompletionMessageId = message.id
                    if (speak(message.id, message.text)) {
                        pendingSpeechIds += message.id
                    } else {
                        // If speech can't start, the whole voice conversation ends instead of
                        // waiting for a completion that never comes.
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
        // Measured before `submitList`, because the new items change whether the list can still
        // scroll down.
        val wasAtBottom = !binding.timeline.canScrollVertically(1)
        val previousLastId = adapter.currentList.lastOrNull()?.stableId
        val items = buildBrainTimelineItems(messages, tasks, toolResults, deliverables, executionEvents)
        val followLatest = shouldFollowLatestTimelineItem(
            firstLoad = firstRender,
            wasAtBottom = wasAtBottom,
            previousLastId = previousLastId,
            currentLastId = items.lastOrNull()?.stableId,
        )
        // The scroll happens in the commit callback so that the last position already exists.
        adapter.submitList(items) {
            if (followLatest && items.isNotEmpty()) {
                binding.timeline.scrollToPosition(items.lastIndex)
            }
        }
        timelineHasItems = items.isNotEmpty()
        renderConversationSurface()
    }

    private fun renderExecutionEvent(event: ExecutionForkEventInfo) {
        // Deduplicated by event id, then ordered by time and capped. For example, 300 stored
        // events plus one new one drops the oldest.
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
        val trace = buildBrainExecutionTraces(latestBrainExecutionEvents)
            .lastOrNull { it.forkId == forkId }
            ?: return
        showVoiceToolView(VoiceToolViewInfo(
            kind = "receipt",
            title = trace.model,
            items = trace.tools.map {
                VoiceToolViewItemInfo(
                    id = it.callId,
                    label = it.name,
                    text = it.summary,
                    status = it.phase.removePrefix("tool_"),
                )
            }.take(8),
        ))
    }

    private fun sendMessage() {
        // While dictating, send finishes and submits the dictation, and the composer text is not
        // sent.
        if (dictation.active) {
            dictation.finish(submit = true)
            return
        }
        val text = binding.composerInput.text?.toString()?.trim().orEmpty()
        // Only one request can be pending at a time. Blank input does nothing.
        if (text.isNotEmpty() && pendingRequestId == null) {
            if (!silentSupported) {
                Snackbar.make(binding.root, R.string.silent_host_required, Snackbar.LENGTH_LONG).show()
                return
            }
            if (!connected || !brainReady) {
                Snackbar.make(binding.root, R.string.disconnected, Snackbar.LENGTH_LONG).show()
                return
            }
            val requestId = UUID.randomUUID().toString()
            // The pending fields must be set before sending, because `sendBrainRequest` reads the
            // workflow and model tier from them.
            pendingRequestId = requestId
            pendingWorkflow = "silent"
            pendingModelTier = voiceSettings.silentModelTier.wireValue
            pendingText = text
            pendingImageAttachment = imageAttachment
            pendingAccepted = false
            val sent = sendBrainRequest(requestId, text, pendingImageAttachment)
            if (!sent) {
                clearPendingRequest()
                Snackbar.make(binding.root, R.string.brain_send_failed, Snackbar.LENGTH_LONG).show()
                return
            }
            // The attachment is only marked used here. It is consumed after the snapshot confirms
            // the request.
            pendingImageAttachment?.let { imageAttachmentStore.markUsed(it.actionId) }
            binding.composerStatus.setText(R.string.brain_sending)
            if (voiceConversation.active) {
                voiceTurnRequestId = requestId
                voiceConversation.transcriptionSent()
                binding.composerStatus.setText(R.string.brain_voice_waiting)
            }
            // Restarts the timer, so there is at most one timeout queued.
            handler.removeCallbacks(confirmationTimeout)
            handler.postDelayed(confirmationTimeout, CONFIRMATION_TIMEOUT_MILLIS)
            updateComposerState()
        }
    }

    /**
     * Returns false when there is no client or `sendControl` doesn't report success.
     */
    private fun sendBrainRequest(
        requestId: String,
        text: String,
        attachment: BrainImageAttachment? = imageAttachment,
    ) = buildList {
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
            intent?.getStringExtra("com.norrovel.android.extra.SOURCE_SESSION_ID"),
            intent?.getBooleanExtra("com.norrovel.android.extra.CLEAR_SOURCE_SESSION", false) == true,
        )
    }

    /**
     * Resends under the same request id so that the snapshot can still match it. If sending fails,
     * the request stays pending and no new timeout is scheduled.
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

}
