package com.norrovel.android.brain

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.ControlMessage
import java.util.concurrent.Executors

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
  private companion object {
    private const val STATE_SOURCE_SESSION_ID = "brain_source_session_id"
    private const val WORKFLOW_STANDARD = "standard"
    private const val WORKFLOW_SILENT = "silent"

    /**
     * Base margins come from the caller so repeated inset passes do not stack: base top 16 with a
     * 24 px status bar gives 40, every time.
     */
    internal fun applyVoiceTopActionInsets(
      baseTopMargin: Int,
      baseEndMargin: Int,
      view: View,
      insets: WindowInsetsCompat
    ): WindowInsetsCompat {
      val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        topMargin = baseTopMargin + systemBars.top
        marginEnd = baseEndMargin + systemBars.right
      }
      // Insets are returned unconsumed, so child views still receive them.
      return insets
    }
  }

  private lateinit var binding: ActivityBrainBinding
  private lateinit var voiceToolCue: VoiceToolCue
  private lateinit var speaker: BrainSpeaker
  private lateinit var realtimePlayer: RealtimePcmPlayer
  private lateinit var imageAttachmentStore: BrainImageAttachmentStore
  private lateinit var callAudioSession: CallAudioSession

  private var client: NorrovelClient? = null
  private var connected = false
  private var brainReady = false
  private var dictationSupported = false
  private var silentSupported = false
  private var silentCallSupported = false
  private var awaitingSilentCapability = false
  private var pendingAccepted = false
  private var pendingRequestId: String? = null
  private var pendingWorkflow = WORKFLOW_STANDARD
  private var started = false
  private var retainingVoiceForChild = false
  private var voiceRetainedInChild = false
  private var imageAttachment: BrainImageAttachment? = null
  private val entryContext = BrainEntryContext()

  /**
   * Single-thread executors run model, download and image work one task at a time, in order.
   */
  private val voiceModelExecutor = Executors.newSingleThreadExecutor()
  private val boundaryDownloadExecutor = Executors.newSingleThreadExecutor()
  private val imageExecutor = Executors.newSingleThreadExecutor()
  private var voiceCapture: OnDeviceVoiceCapture? = null
  private var voiceModels: OnDeviceVoiceModels? = null
  private val floatingAttachmentListener: (VoiceCallAttachmentEvent) -> Unit =
    { event -> handleFloatingAttachment(event) }
  private val voiceConversation = VoiceConversation()
  @Volatile private var voiceSettings = VoiceSettings()
  private val pendingSpeechIds = mutableSetOf<String>()
  private val pendingSyntheses = mutableMapOf<String, PendingSynthesis>()
  private val handler = Handler(Looper.getMainLooper())
  private val reconnect = Runnable {
    reconnectAction()
  }
  private val restartVoiceRemote = Runnable {
    restartVoiceRemoteAction()
  }
  private val restorePotentialSpeechPlayback = Runnable {
    restorePotentialSpeechPlaybackAction()
  }
  private val confirmationTimeout = Runnable {
    confirmationTimeoutAction()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Later reads of intent see the newest launch, not the first one.
    setIntent(intent)
    acceptSourceIntent(intent)
    acceptLaunchIntent(intent)
    maybeStartGlobalCall()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    entryContext.sourceSessionId?.let { outState.putString(STATE_SOURCE_SESSION_ID, it) }
    super.onSaveInstanceState(outState)
  }

  override fun onStart() {
    super.onStart()
    // The call surface counts as visible when no call is active, or when this activity owns the
    // active call.
    VoiceCallUiState.setSurfaceVisible(
      this,
      !VoiceCallUiState.current().active ||
        VoiceCallOwnership.shared.owns(this)
    )
    // Skips an attachment whose actionId is already shown, so returning to the screen does not
    // accept it twice.
    imageAttachmentStore.current()
      ?.takeIf { it.actionId != imageAttachment?.actionId }
      ?.let(::acceptFloatingAttachment)
    // Settings from before the reload are kept so a changed mode or wake word can be detected
    // below.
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
    started = true
    // The conversation kept running while hidden, so the live client is reused and no reconnect
    // happens.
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
    // Dictation is cancelled even when the voice conversation is retained.
    getDictation().cancel()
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
      // The retained path skips all teardown below, including the disconnect.
      super.onStop()
      return
    }
    started = false
    handler.removeCallbacks(reconnect)
    handler.removeCallbacks(restartVoiceRemote)
    handler.removeCallbacks(restorePotentialSpeechPlayback)
    handler.removeCallbacks(snapshotRefresh)
    handler.removeCallbacks(confirmationTimeout)
    stopVoiceConversation(if (isFinishing) "page_closed" else "not_visible")
    client?.disconnect()
    // Clearing client makes the next onStart connect again.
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
    getDictation().close()
    boundaryDownloadExecutor.shutdownNow()
    // Another activity may own the call; only the owner stops it.
    val ownedByThisActivity = VoiceCallOwnership.shared.owns(this)
    if (ownedByThisActivity) stopVoiceConversation("destroyed")
    VoiceCallUiState.setSurfaceVisible(this, false)
    VoiceCallAttachmentEvents.removeListener(floatingAttachmentListener)
    voiceCapture?.stop()
    voiceCapture = null
    // Models are closed on their executor, after any queued model work; shutdown still lets that
    // task run.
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
    // Connection callbacks are moved to the main thread before touching UI state.
    runOnUiThread {
      when (state) {
        is ConnectionState.Connecting -> showConnection(R.string.connecting, R.drawable.status_dot_idle)
        is ConnectionState.Authenticating -> showConnection(R.string.authenticating, R.drawable.status_dot_idle)
        is ConnectionState.Connected -> {
          connected = true
          showConnection(R.string.connected, R.drawable.status_dot_active)
          updateComposerState()
          maybeStartGlobalCall()
        }
        is ConnectionState.Disconnected -> showConnectionFailure(getString(R.string.disconnected))
        is ConnectionState.Failed -> showConnectionFailure(state.message)
      }
    }
  }

  override fun onReady(client: NorrovelClient) {
    brainReady = true
    client.sendControl("t" to "brain_snapshot")
    // Removing first leaves at most one snapshotRefresh queued.
    handler.removeCallbacks(snapshotRefresh)
    handler.postDelayed(snapshotRefresh, 1500)
    runOnUiThread {
      // A pending silent request waits until the snapshot tells whether the host supports it.
      if (pendingRequestId == null || pendingWorkflow != WORKFLOW_SILENT) {
        resendPendingRequest()
      } else {
        // The request is held until a brain_snapshot_result arrives and is resolved there.
        awaitingSilentCapability = true
      }
      if (voiceConversation.active) startRemoteVoiceSession()
      maybeStartGlobalCall()
    }
  }

  override fun onControl(message: ControlMessage) {
    runOnUiThread {
      // Dictation messages are consumed here and never reach the handling below.
      if (getDictation().accept(message)) return@runOnUiThread
      // Without a workflows field, the earlier silentSupported value is kept.
      if (message.type == "brain_snapshot_result" && message.fields.containsKey("workflows")) {
        silentSupported = message.stringList("workflows").contains(WORKFLOW_SILENT)
      }
      if (message.type == "brain_snapshot_result") {
        // A missing or non-true field counts as unsupported.
        dictationSupported = message.boolean("dictation") == true
      }
      if (message.type == "brain_snapshot_result") {
        silentCallSupported = message.boolean("silentCall") == true
      }
      // This must follow the flag updates above so silentSupported reflects the same snapshot.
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
          // Acceptance stops the confirmation timeout; the request stays pending until its text
          // result arrives.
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
          if (message.string("status") != "completed") {
            Snackbar.make(binding.root, message.string("text").orEmpty(), Snackbar.LENGTH_LONG).show()
          }
          // Results for other request ids leave the current pending request in place.
          if (message.string("requestId") == pendingRequestId) clearPendingRequest()
          // Asks for a new snapshot so the screen shows the finished result.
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
          // Falls back to the stored host id when the message names no selected host.
          val selectedHostId = message.string("selectedHostId") ?: SettingsStore.load(this).hostId
          val selectedHostName =
            message.hosts().firstOrNull { it.hostId == selectedHostId }?.name
              ?: selectedHostId
          // The label is left as it was when neither a name nor an id is available.
          if (selectedHostName.isNotBlank()) {
            binding.hostLabel.text = getString(R.string.brain_host, selectedHostName)
          }
        }
        "error" -> {
          binding.progress.visibility = View.GONE
          // During a voice conversation the error marks the remote voice unavailable and keeps any
          // pending request.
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
}
