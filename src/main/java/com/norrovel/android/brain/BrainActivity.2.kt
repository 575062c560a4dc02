package com.norrovel.android.brain

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.VoiceUsageInfo
import com.norrovel.android.ui.applyWindowInsets

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {

    private lateinit var binding: ActivityBrainBinding
    private lateinit var adapter: BrainTimelineAdapter
    private lateinit var speaker: BrainSpeaker
    private lateinit var realtimePlayer: RealtimePcmPlayer
    private lateinit var voiceToolCue: VoiceToolCue
    private lateinit var callAudioSession: CallAudioSession
    private lateinit var imageAttachmentStore: BrainImageAttachmentStore
    private val entryContext = BrainEntryContext()
    /**
     * The listener is held in a field so the same instance is registered and identified later.
     */
    private val floatingAttachmentListener: (VoiceCallAttachmentEvent) -> Unit = { event ->
        handleFloatingAttachment(event)
    }
    private val voiceConversation = VoiceConversation()
    private var pendingRequestId: String? = null
    private var pendingAccepted = false
    private var imageAttachment: BrainImageAttachment? = null
    private var connected = false
    private var started = false
    private var renderingDictation = false
    private var voiceCompletionMessageId: String? = null
    private var voiceTextOnly = false
    private var voiceTurnRequestId: String? = null
    private var latestVoiceUsage: VoiceUsageInfo? = null
    @Volatile
    private var voiceSettings = VoiceSettings()
    @Volatile
    private var omniResponding = false
    private var latestBrainMessages: List<BrainMessageInfo> = emptyList()
    private val pendingSpeechIds = linkedSetOf<String>()

    // Drops a send request that the server has not accepted in time.
    private val confirmationTimeout = Runnable {
        // This does nothing once the server has accepted the request or the request has been
        // cleared, so a late timeout is harmless.
        if (pendingRequestId != null && !pendingAccepted) {
            clearPendingRequest()
            Snackbar.make(binding.root, R.string.brain_send_unconfirmed, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The lambda reads voiceConversation.active each time insets are applied, so the layout
        // follows the current call state.
        applyWindowInsets(binding.root, true) { voiceConversation.active }
        applyVoiceTopActionInsets()
        // Settings must be loaded before the speaker and realtime player are built, because both
        // take the stored playback rate.
        voiceSettings = VoiceSettingsStore(this).load()
        imageAttachmentStore = BrainImageAttachmentStore(this)
        imageAttachment = imageAttachmentStore.current()
        VoiceCallAttachmentEvents.addListener(floatingAttachmentListener)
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
                    // Only the utterance for the current voice turn switches the call to the
                    // speaking state. Other queued messages can still be read aloud without
                    // changing it.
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
                    // Finished utterances are persisted as spoken, together with the current
                    // message list, so they are not read again.
                    pendingSpeechIds.remove(utteranceId)
                    saveSpokenMessageIds(loadSpokenMessageIds() + utteranceId, latestBrainMessages)
                    if (utteranceId == voiceCompletionMessageId) {
                        voiceCompletionMessageId = null
                        voiceTurnRequestId = null
                        // Listening resumes only when speechFinished() reports the turn is over
                        // and the screen is still started and connected. Otherwise the
                        // conversation waits.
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
                    // While an omni response is still in progress, a drained player is not the end
                    // of the reply, because more audio may follow. So the conversation is not
                    // moved back to listening.
                    if (voiceConversation.active && !omniResponding) {
                        voiceConversation.speechFinished()
                        showListeningStatus()
                    }
                }
            }
        )
        voiceToolCue = VoiceToolCue()
        adapter = BrainTimelineAdapter(
            onOpenDeviceTool = { message -> openDeviceTool(message) },
            onOpenImage = { file -> openImage(file) },
            onCopyMessage = { message -> copyMessage(message) }
        )
        // stackFromEnd keeps the newest messages anchored at the bottom of the timeline.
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

        binding.modeButton.setOnClickListener {
            // Any running dictation is cancelled before switching to voice input.
            dictation.cancel()
            startVoiceInput()
        }
        binding.silentModeButton.setOnClickListener {
            // A second tap ends dictation without authorizing a start.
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
                // Text written by dictation itself sets renderingDictation, so only edits from
                // elsewhere cancel an active dictation.
                if (!renderingDictation && dictation.active) {
                    dictation.cancel()
                }
                updateComposerState()
            }
        })

        SettingsStore.load(this).hostId.takeIf(String::isNotBlank)?.let {
            binding.hostLabel.text = getString(R.string.brain_host, it)
        }
        // The source session id saved in the instance state is restored first.
        entryContext.accept(savedInstanceState?.getString("brain_source_session_id"), false)
        // The source intent is applied only on a fresh launch, so recreation does not overwrite
        // the restored session id. The launch intent below is handled every time.
        if (savedInstanceState == null) {
            acceptSourceIntent(intent)
        }
        acceptLaunchIntent(intent)
        renderTextReplyButton()
        renderSpeakerphoneButton()
        updateComposerState()
    }

    private fun applyVoiceTopActionInsets() {
        val insetMargins = binding.voiceTopActions.layoutParams as ViewGroup.MarginLayoutParams
        val initialTopMargin = insetMargins.topMargin
        val initialEndMargin = insetMargins.marginEnd
        // The margins are captured once, outside the listener, so each insets dispatch adds to the
        // layout's original values instead of compounding on earlier ones.
        ViewCompat.setOnApplyWindowInsetsListener(binding.voiceTopActions) { view, inset ->
            applyTopActionInsets(initialTopMargin, initialEndMargin, view, inset)
        }
    }

}
