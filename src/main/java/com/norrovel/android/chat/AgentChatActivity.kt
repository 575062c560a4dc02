/*
 * Shows one agent chat session in a web-based chat surface and drives it over a NorrovelClient
 * control channel, holding one draft slot for the prompt being sent. onCreate resolves the pinned
 * host and the shared draft and builds the UI. onStart connects, onReady subscribes, and each
 * control message goes through handle, which drops messages from older epochs, updates the
 * capability flags and forwards snapshots and appends to the surface or to a queue. The flags
 * started, connected, subscribed and canSend, together with the epoch generations and uploadGate,
 * decide whether sends, keys, uploads and history paging may go out. A send is recorded in the
 * draft and settled by a delivery receipt; a disconnect, a surface loss or a 45 s timeout marks it
 * uncertain instead.
 */
package com.norrovel.android.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.norrovel.android.ComposerAttachments
import com.norrovel.android.ComposerAttachmentsViewModel
import com.norrovel.android.ComposerEditorActionHandler
import com.norrovel.android.EncodedImage
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.content.ArtifactPreviewActivity
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityAgentChatBinding
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.ui.MenuAppearance
import com.norrovel.android.ui.applyWindowInsets
import java.util.UUID
import kotlin.collections.ArrayDeque
import org.json.JSONObject

/**
 * All state lives in these fields and is read by several callbacks. Client callbacks are routed
 * through runOnUiThread in connect, so the fields are read and written from the main thread.
 */
class AgentChatActivity : AppCompatActivity() {
    /**
     * Taken from the "session_id" extra. It keys the draft, the attachment store and every control
     * request, and any chat message naming another conversation is dropped.
     */
    private lateinit var conversationId: String
    private lateinit var displayName: String
    private lateinit var settings: ConnectionSettings
    /**
     * Null when neither saved state nor the intent hand-off supplied a pin. Each successful
     * resolve in connect replaces it with SessionHostPin.negotiated, and onSaveInstanceState
     * stores its host and endpoint.
     */
    private var pin: SessionPin? = null
    /**
     * Shared through AgentChatDrafts per profile key and conversation. Its text mirrors the
     * editor, while requestId, generation and state describe the one send in flight or awaiting
     * inspection.
     */
    private lateinit var draft: AgentChatDraft
    private lateinit var binding: ActivityAgentChatBinding
    private lateinit var surface: AgentChatWebView
    private var client: NorrovelClient? = null
    /**
     * True only between onStart and onStop. Delayed runnables and client callbacks check it, so
     * nothing they do reaches a stopped activity.
     */
    private var started = false
    /**
     * Set by onReady and cleared by disconnect and lost.
     */
    private var connected = false
    /**
     * True once a subscribe request has been written, and false after any unsubscribe, loss or
     * degrade.
     */
    private var subscribed = false
    /**
     * Raised while code writes into the editor, so that the TextWatcher does not copy the text
     * back into the draft or treat the change as a modifier key.
     */
    private var updatingComposer = false
    /**
     * Status text from a host error or a degraded capability. While set, renderComposer shows it
     * instead of the connecting status.
     */
    private var unavailable: String? = null
    /**
     * Becomes true only when a snapshot or append carries capabilities.send set to the Boolean
     * true.
     */
    private var canSend = false
    private var attachmentsSupported = false
    /**
     * Holds the last snapshot payload so that a surface that becomes ready later can replay it.
     * While it is non-null, unsupportedTimeout does not degrade.
     */
    private var initialSnapshot: JSONObject? = null
    /**
     * Holds non-snapshot events that arrived before the surface was ready. deliverToSurface caps
     * it at 32.
     */
    private val queuedEvents = ArrayDeque<JSONObject>()
    /**
     * Id of the single outstanding history request. Null means a new page may be requested.
     */
    private var earlierRequest: String? = null
    /**
     * Ids of key taps waiting for agent_chat_key_result. Both subscribe and disconnect clear it,
     * so results for taps from an earlier subscription produce no toast.
     */
    private val pendingKeys = mutableSetOf<String>()
    // Tracks connection and subscription generations so that callbacks from an
    // older connection or subscription are ignored.
    private val epoch = AgentChatEpoch()
    /**
     * Decides what a newly ready surface needs (subscribe, replay or wait) and whether a plain
     * surface reset is acted on.
     */
    private val gate = AgentChatSurfaceGate()
    // Image drafts are kept per host profile and session and survive activity
    // recreation.
    private val attachmentsModel:
        ComposerAttachmentsViewModel by viewModels()
    private lateinit var attachments: ComposerAttachments
    /**
     * Set just before the picker launches, so attachmentSessionId already returns the id for this
     * pick. It is kept across recreation and cleared when the picker returns.
     */
    private var attachArmed = false
    /**
     * Allows uploads and extra keys only for the generation it was confirmed for. Every loss,
     * degrade or surface reset revokes it.
     */
    private val uploadGate = SessionUploadGate()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by lost after 3 s. It rechecks started because the activity may have stopped in the
     * meantime.
     */
    private val reconnect = Runnable { if (started) connect() }
    /**
     * Posted 8 s after each subscribe. It degrades only if the subscription is still live and no
     * snapshot has arrived.
     */
    private val unsupportedTimeout = Runnable {
        if (started && subscribed && initialSnapshot == null) {
            degrade(getString(R.string.agent_chat_host_update))
        }
    }

    /**
     * Registered as a field initializer, because activity result launchers must be registered
     * before the activity starts. Each returned URI is queued, then the armed flag is cleared
     * because the pick is over. An empty result only clears the flag.
     */
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        uris.forEach { attachments.queue(it) }
        attachArmed = false
        if (::attachments.isInitialized) attachments.render()
    }

    /**
     * Callbacks ComposerAttachments uses to learn the target session and readiness, and to send
     * the encoded image over the current client.
     */
    private val composerOwner = object : ComposerAttachments.Owner {
        override fun attachmentSessionId(): String? {
            // Files are staged only for a session that advertised attachments, or
            // for a pick that was started before the capability was known.
            return if (attachmentsSupported || attachArmed) conversationId else null
        }
        override fun uploadReady(): Boolean {
            // Like keysUsable but without the subscribed check. The gate ties readiness to the
            // current subscription generation, so a confirmation from an older subscription does
            // not count.
            return started && connected && client != null && uploadGate.allows(epoch.generation)
        }
        override fun sendUpload(requestId: String, sessionId: String, image: EncodedImage): Boolean {
            // Returns false when there is no client; otherwise returns what sendControl reports.
            // The host's answer comes back later as session_upload_result with the same id.
            val upload = client ?: return false
            return upload.sendControl(
                "t" to "session_upload",
                "id" to requestId,
                "sessionId" to sessionId,
                "mime" to image.mime,
                "data" to image.data)
        }
        override fun onAttachmentsChanged() = renderActions()
        override fun attachmentsAllowed(): Boolean = attachmentsSupported
        // When the host supports attachments the problem is only readiness; otherwise the message
        // says attachments are unsupported.
        override fun notReadyMessage(): Int {
            return if (attachmentsSupported) {
                R.string.terminal_not_ready
            } else {
                R.string.agent_chat_attachments_unsupported
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings. A blank conversation id ends the activity below
        // without a toast.
        conversationId = intent.getStringExtra("session_id").orEmpty()
        displayName = intent.getStringExtra("display_name").orEmpty()
        // Resolve the pinned host before any UI is built; a saved pin wins over
        // the one handed over by the launching intent.
        val active = SettingsStore.load(this)
        val profiles = SettingsStore.profiles(this)
        val fromSave = savedInstanceState?.let {
            SessionHostPin.restore(it.getString("pinned_host"), it.getString("pinned_endpoint"))
        }
        pin = fromSave ?: SessionPinHandoff.receive(
            intent.hasExtra("endpoint_key"),
            intent.getStringExtra("host_id"),
            intent.getStringExtra(
                "endpoint_key"), active, profiles)
        // Both flags default to false on a fresh launch, when there is no saved state.
        attachArmed = savedInstanceState?.getBoolean("attach_armed") ?: false
        attachmentsSupported =
            savedInstanceState?.getBoolean("attachments_supported") ?: false
        // Yields null when no active or saved profile matches the pin, and the activity then
        // closes.
        val connection = SessionHostPin.resolve(
            pin, active, profiles
        )
        // Example: no session id, so finish silently; an id but no host, so toast and finish.
        // Returning before buildUi leaves binding, surface, draft and attachments uninitialised,
        // which is why later callbacks check isInitialized.
        if (conversationId.isBlank() || connection == null) {
            if (conversationId.isNotBlank()) Toast.makeText(
                this, R.string.session_host_missing, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        settings = connection
        draft = AgentChatDrafts.get(settings.profileKey, conversationId)
        // Restores only when the shared draft has no request of its own, so a send still held in
        // memory is not overwritten by saved state.
        if (savedInstanceState != null && draft.requestId == null) {
            savedInstanceState.getString("pending_text")?.let { sent ->
                draft.text = sent
                draft.begin(UUID.randomUUID().toString(), -1)
                // Process death erases the in-memory call. A restored send is therefore
                // ambiguous and must be inspected instead of invisibly retried.
                draft.disconnected(getString(R.string.agent_chat_uncertain))
            }
            // Runs after begin, so the editor gets the unsent text that was typed, while the
            // restored send keeps its own submitted text for inspection or retry.
            draft.text = savedInstanceState.getString("draft").orEmpty()
        }
        buildUi()
        renderComposer()
    }

    private fun buildUi() {
        // Needs settings and draft to be set already: the attachment store key and the composer
        // text both read them.
        binding = ActivityAgentChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keep the content clear of the system bars, with the composer lifted
        // above the software keyboard.
        applyWindowInsets(binding.root, true, imeView = binding.composer.root)
        binding.toolbar.title = displayName
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.menu.add(R.string.agent_chat_terminal).setIcon(R.drawable.ic_terminal)
            .setOnMenuItemClickListener {
                // This is a conscious user override, not an allowance for silent Auto
                // demotion.
                SessionUiSettings.setOverride(this, conversationId, SessionUi.TERMINAL); openTerminal(); true
            }
        binding.toolbar.menu.add(R.string.agent_chat_load_earlier).setIcon(R.drawable.ic_history)
            .setOnMenuItemClickListener { if (surface.ready) surface.receive(JSONObject().put("op", "load-earlier")); true }
        binding.toolbar.menu.add(R.string.reconnect).setIcon(R.drawable.ic_refresh)
            .setOnMenuItemClickListener { connect(); true }
        MenuAppearance.apply(this, binding.toolbar.menu)
        // The surface reports back through onSurfaceMessage. It is not usable until it sends
        // "ready", which runs the gate logic.
        surface = AgentChatWebView(this, ::onSurfaceMessage)
        binding.surfaceContainer.addView(surface, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The NUL separator keeps pairs apart; for example, profile "ab" with session "c" and
        // profile "a" with session "bc" get different store keys.
        attachments = ComposerAttachments(
            this,
            handler,
            attachmentsModel.storeFor("${settings.profileKey}\u0000$conversationId"),
            binding.composer.composerAttachmentStatus,
            binding.composer.composerAttach,
            binding.composer.composerInput,
            composerOwner).also {
            // The flag is set before launch, so a pick started before capabilities arrive is still
            // staged for this session.
            it.bind { attachArmed = true; imagePicker.launch("image/*") }
        }
        binding.composer.composerInput.setHint(R.string.agent_chat_composer_hint)
        // The send button never takes focus away from the composer.
        binding.composer.composerSend.isFocusable = false
        binding.composer.composerSend.setOnClickListener { sendPrompt() }
        // Mirror edits into the draft unless an armed modifier turned them into a key.
        binding.composer.composerInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(value: Editable?) {
                if (!updatingComposer) {
                    val text = value?.toString().orEmpty()
                    // Compares the old draft text with the new editor text. When a modifier turned
                    // the typed character into a key, the editor has already been reverted and the
                    // draft stays as it was.
                    if (!consumeModifiedCharacter(draft.text, text)) {
                        draft.text = text
                        renderActions()
                    }
                }
            }
        })
        val editor = ComposerEditorActionHandler {
            sendPrompt()
        }
        // A null keyEvent means an action from the soft keyboard rather than a hardware key. While
        // the IME is still composing, the action is not handled, so the IME can commit the text
        // first. Otherwise the handler gets the action id with IME_ACTION_SEND as the expected
        // action.
        binding.composer.composerInput.setOnEditorActionListener { _, actionId, keyEvent ->
            keyEvent == null && !composing() && editor.onEditorAction(
                actionId, EditorInfo.IME_ACTION_SEND
            )
        }
        // Example: submitted "hi" with an empty editor puts "hi" back and sends it. An editor
        // holding "hello" shows a toast and sends nothing. An editor already holding "hi" sends
        // it.
        binding.retry.setOnClickListener {
            if (!draft.retryable) return@setOnClickListener
            // Retry restores the submitted bytes rather than overwriting unrelated
            // text. An edited draft is therefore preserved and must be cleared or
            // copied explicitly before any send can occupy the single draft slot.
            if (draft.text.isNotEmpty() && draft.text != draft.submittedText()) {
                Toast.makeText(this, R.string.agent_chat_retry_draft, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // renderComposer puts the restored text into the editor before sendPrompt reads
            // draft.text.
            draft.text = draft.submittedText()
            renderComposer()
            sendPrompt()
        }
        binding.copyPending.setOnClickListener { copy(draft.submittedText()) }
        bindKeys()
        binding.composer.composerInput.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        // When onCreate closed early, there is no surface and nothing connects.
        if (!::surface.isInitialized) return
        started = true
        connect()
    }

    override fun onStop() {
        started = false
        // disconnect marks the draft, so it runs only when onCreate got as far as loading one.
        if (::draft.isInitialized) disconnect()
        super.onStop()
    }

    override fun onDestroy() {
        // Drops the pending reconnect, the snapshot timeout, the 45 s and 10 s watchdogs and any
        // posted reconnect from a queue overflow.
        handler.removeCallbacksAndMessages(null)
        if (::attachments.isInitialized) attachments.dispose()
        if (::surface.isInitialized) surface.release()
        super.onDestroy()
    }

    /**
     * The saved pin, picker flag and capability flag let a recreated activity reconnect to the
     * same host and keep a pick in progress staged.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Persist the pinned host so that a restore reconnects to the same one.
        outState.putString("pinned_host", pin?.hostId)
        outState.putString("pinned_endpoint", pin?.endpointKey)
        outState.putBoolean("attach_armed", attachArmed)
        outState.putBoolean(
            "attachments_supported",
            attachmentsSupported
        )
        if (::draft.isInitialized) {
            outState.putString("draft", draft.text)
            // A send that may have landed is restored as uncertain.
            if (draft.pending || draft.state == "uncertain") {
                outState.putString("pending_text", draft.submittedText())
            }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Sends the unsubscribe while the old client still exists, then advances the connection epoch.
     * Callbacks already queued from that client then fail the owner check in current().
     */
    private fun disconnect() {
        handler.removeCallbacks(reconnect); handler.removeCallbacks(unsupportedTimeout)
        if (subscribed) client?.sendControl("t" to "agent_chat_unsubscribe",
            "conversationId" to conversationId)
        epoch.nextConnection()
        subscribed = false; connected = false; canSend = false; earlierRequest = null
        uploadGate.revoked()
        pendingKeys.clear()
        if (::attachments.isInitialized) attachments.interrupt()
        // Any write in the old socket is now abandoned.
        draft.disconnected(getString(R.string.agent_chat_uncertain))
        // With connected now false, renderComposer shows the connecting status unless unavailable
        // is set.
        client?.disconnect(); client = null; renderComposer()
    }

    /**
     * Always tears down first, so repeated calls from the menu, the reconnect timer or a queue
     * overflow leave only one client. Settings are re-read each time. A missing host, paused
     * connection or validation error shows a status and returns without scheduling a retry.
     */
    private fun connect() {
        disconnect()
        if (!started) return
        val active = SettingsStore.load(this); val saved = SettingsStore.profiles(this)
        val connection = SessionHostPin.resolve(pin, active, saved) ?: run {
            showStatus(getString(R.string.session_host_missing)); return
        }
        settings = connection
        pin = SessionHostPin.negotiated(pin, connection)
        if (!settings.connectionEnabled) { showStatus(getString(R.string.connection_paused)); return }
        settings.validationError()?.let { showStatus(it); return }
        // The surface is cleared and the snapshot state reset, so the new subscription starts from
        // an empty view.
        unavailable = null; initialSnapshot = null; queuedEvents.clear(); surface.receive(
            JSONObject().put("op", "clear"))
        // Captures the connection epoch of this client. current() drops callbacks once the
        // activity has stopped or a newer connection exists.
        val owner = epoch.connection
        val created = NorrovelClient(settings, object : NorrovelClient.Listener {
            private fun current(action: () -> Unit) = runOnUiThread {
                if (started && epoch.connection == owner) action()
            }
            override fun onConnectionState(state: ConnectionState) {
                current {
                    when (state) {
                        ConnectionState.Connecting -> showStatus(getString(R.string.connecting))
                        ConnectionState.Authenticating -> showStatus(getString(R.string.authenticating))
                        ConnectionState.Connected -> Unit
                        ConnectionState.Disconnected -> lost(getString(R.string.disconnected))
                        is ConnectionState.Failed -> lost(state.message)
                    }
                }
            }
            // Subscribes with the client passed in, because the client field is assigned only
            // after connect() returns and may still be null at this point.
            override fun onReady(client: NorrovelClient) { current { connected = true; subscribe(client) } }
            override fun onControl(message: ControlMessage) { current { handle(message, owner) } }
            // Chat sessions use only control messages, so PTY output is ignored.
            override fun onPtyOutput(sessionId: Int, bytes: ByteArray) = Unit
        }, context = applicationContext)
        created.connect()
        client = created
    }

    private fun subscribe(target: NorrovelClient? = client) {
        if (!started || !connected) return
        val readyClient = target ?: return
        // Resets per-subscription state. nextSubscription advances the generation that later
        // messages, keys and history requests must match, and requested holds uploads until that
        // generation is confirmed.
        handler.removeCallbacks(unsupportedTimeout); initialSnapshot = null
        queuedEvents.clear(); earlierRequest = null
        // Uploads wait until the new generation confirms attachment support.
        val generation = epoch.nextSubscription(); uploadGate.requested(); pendingKeys.clear()
        subscribed = true
        val delivered = readyClient.sendControl(
            "t" to "agent_chat_subscribe",
            "requestId" to UUID.randomUUID().toString(),
            "conversationId" to conversationId,
            "generation" to generation)
        // When the write fails, the subscribed flag is undone and lost reports the disconnect,
        // which also schedules a reconnect.
        if (!delivered) { subscribed = false; lost(getString(R.string.disconnected)); return }
        // A host that never answers with a snapshot is treated as too old for chat.
        handler.postDelayed(unsupportedTimeout, 8_000L); renderComposer()
    }

    /**
     * Invalidates everything tied to the socket and marks the draft uncertain. Example: "Invalid
     * password" matches "password" and "invalid", so there is no retry; "Connection reset" matches
     * nothing, so connect runs again after 3 s. Removing reconnect first keeps at most one retry
     * pending.
     */
    private fun lost(reason: String) {
        connected = false; canSend = false; subscribed = false
        uploadGate.revoked()
        if (::attachments.isInitialized) attachments.interrupt()
        handler.removeCallbacks(unsupportedTimeout)
        draft.disconnected(getString(R.string.agent_chat_uncertain))
        renderComposer(); showStatus(reason); handler.removeCallbacks(reconnect)
        val configurationProblem = listOf(
            "password", "fingerprint", "authentication", "host not found",
            "multiple hosts", "invalid").any { reason.contains(it, ignoreCase = true) }
        // Configuration problems need the user's attention; retrying cannot fix them.
        if (started && !configurationProblem) handler.postDelayed(reconnect, 3_000L)
    }

    /**
     * Upload results are checked only against the connection epoch and the session id. Chat
     * messages must also pass epoch.accepts with the owner, both conversation ids and the message
     * generation.
     */
    private fun handle(message: ControlMessage, owner: Int) {
        if (message.type == "session_upload_result") {
            if (owner != epoch.connection) return
            val requestId = message.string("id") ?: return
            val target = message.string("sessionId")
            if (target != conversationId) return
            attachments.acknowledge(
                requestId, conversationId, message.string("path"), message.string("error"))
            return
        }
        if (!message.type.startsWith("agent_chat_")) return
        val target = message.string("conversationId")
        if (!epoch.accepts(owner, target, conversationId, message.int("generation"))) return
        when (message.type) {
            "agent_chat_snapshot", "agent_chat_append" -> {}
            "agent_chat_delivery" -> {
                // receipt returns true when it changed the draft, and only then is the composer
                // redrawn.
                if (draft.receipt(
                    message.string("requestId").orEmpty(), message.int("generation") ?: -1,
                    message.string("state").orEmpty(), message.string("error"),
                    message.string("messageId"))) renderComposer()
                return
            }
            "agent_chat_key_result" -> {
                // Only a tap that is still pending gets feedback, so a repeated or
                // late response cannot produce any.
                val requestId = message.string("requestId").orEmpty()
                if (!pendingKeys.remove(requestId)) return
                // Only the Boolean true counts as success. A missing or other value shows the
                // host's error, or a generic failure when there is none.
                if (message.fields["ok"] != true) {
                    Toast.makeText(this, message.string(
                        "error") ?: getString(
                            R.string.key_send_failed), Toast.LENGTH_SHORT).show()
                }
                return
            }
            "agent_chat_earlier_result" -> {
                // A result whose id is not the outstanding request is ignored.
                if (message.string("requestId") != earlierRequest) return
                earlierRequest = null; message.string("error")?.let {
                    showStatus(it); return
                }
                // A successful page goes to the surface as "earlier", or into the queue when the
                // surface is not ready.
                deliverToSurface(JSONObject(message.fields).put("op", "earlier")); return
            }
            else -> return
        }
        // Only an explicit true enables a capability.
        val capabilities = message.fields["capabilities"] as? Map<*, *> ?: emptyMap<Any, Any>()
        canSend = capabilities["send"] == true
        attachmentsSupported = capabilities["attachments"] == true
        // Uploads are allowed only for the generation that advertised attachments.
        if (attachmentsSupported) uploadGate.confirmed(epoch.generation)
        else uploadGate.revoked()
        // The message error takes precedence over the degraded text; when neither is present the
        // value becomes null, which clears an earlier status.
        unavailable = message.string("error") ?: (capabilities["degraded"] as? String)
        val payload = JSONObject(message.fields).put(
            "op", if (message.type == "agent_chat_snapshot") "snapshot" else "append")
        // Only snapshots carry the historyMenu flag.
        if (message.type == "agent_chat_snapshot") payload.put("historyMenu", true)
        if (message.type == "agent_chat_snapshot") {
            // The snapshot stops the timeout, becomes the replay base and drops queued events that
            // arrived before it.
            handler.removeCallbacks(unsupportedTimeout); initialSnapshot = payload; queuedEvents.clear()
            // Without history support the chat view cannot work, so fall back.
            if (capabilities["history"] != true) {
                // The payload is not delivered: degrade shows the reason and may hand over to the
                // terminal.
                degrade(unavailable ?: getString(R.string.agent_chat_unsupported)); return
            }
        }
        // Appends also refresh the capability flags, so each append can turn sending or
        // attachments on or off.
        deliverToSurface(payload)
        // Queued uploads may proceed now that the capabilities are known.
        if (::attachments.isInitialized) attachments.flush()
        renderComposer()
    }

    /**
     * Keeps the activity open but turns off sending and attachments, and advances the subscription
     * generation so that later messages from the old subscription are rejected. It falls back to
     * the terminal only when the global setting is AUTO and neither the explicit_chat extra nor a
     * CHAT override applies.
     */
    private fun degrade(reason: String) {
        unavailable = reason; canSend = false; attachmentsSupported = false
        uploadGate.revoked()
        if (subscribed) client?.sendControl(
            "t" to "agent_chat_unsubscribe", "conversationId" to conversationId)
        subscribed = false; epoch.nextSubscription(); showStatus(reason); renderActions()
        // Sidebar-created Chat sessions, like Chat overrides, are explicit user
        // decisions; they stay open in the degraded state. Only Auto falls back
        // to the terminal.
        val explicit = intent.getBooleanExtra(
            "explicit_chat", false) ||
            SessionUiSettings.overrideFor(this, conversationId) == SessionUi.CHAT
        if (SessionUiSettings.load(this) == SessionUi.AUTO && !explicit) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show(); openTerminal()
        }
    }

    /**
     * Matches the send button's connection and pending checks, and adds the IME composition check.
     * Length and empty-text checks are done by the caller.
     */
    private fun canSubmit(): Boolean = started && connected && subscribed && canSend && !draft.pending &&
        attachments.isIdle && !composing()
    internal fun sendPrompt() {
        // Final UI boundary for the same contract. A keyboard action can arrive
        // while renderActions has already disabled the button, so never let it
        // overwrite or replace the one submitted/uncertain draft.
        if (!::attachments.isInitialized || !canSubmit()) return
        // Combine the typed text with the ready attachments.
        val text = attachments.verbatimPayload(draft.text)
        // Example: a combined text of 16 001 characters returns silently; renderActions has
        // already shown the too-long status.
        if (text.isBlank() || text.length > MAX_PROMPT) return
        // The generation is captured so that receipts and the watchdog below match this send only.
        val requestId = UUID.randomUUID().toString(); val generation = epoch.generation
        // Keep the exact outgoing text so that a retry resends it.
        draft.text = text; val payload = draft.begin(requestId, generation)
        // The staged images now belong to this send.
        attachments.consumed()
        // There are three outcomes: true waits for a receipt, false (including having no client)
        // marks the send failed, and an exception marks it uncertain.
        val sendResult = runCatching { client?.sendControl(
            "t" to "agent_chat_send",
            "requestId" to requestId,
            "conversationId" to conversationId,
            "text" to payload
        ) ?: false }
        if (sendResult.getOrNull() == false) {
            draft.receipt(requestId, generation, "failed", getString(R.string.agent_chat_not_sent))
        }
        // A write that threw may still have reached the host, so it is uncertain
        // rather than failed.
        if (sendResult.isFailure) {
            draft.receipt(requestId, generation, "uncertain", getString(R.string.agent_chat_uncertain))
        }
        renderComposer()
        // A send still pending without a receipt becomes uncertain.
        handler.postDelayed({
            if (draft.requestId == requestId && draft.generation == generation &&
                draft.pending) {
                draft.disconnected(getString(R.string.agent_chat_uncertain))
                if (started) renderComposer()
            }
        }, 45_000L)
    }

    /**
     * Syncs the editor, the surface's pending slot, the status line and the action buttons. The
     * editor is rewritten with the watcher suppressed and the cursor at the end.
     */
    private fun renderComposer() {
        if (!::binding.isInitialized) return
        // Push the draft into the editor only when the two differ.
        val current = binding.composer.composerInput.text.toString()
        if (current != draft.text) {
            updatingComposer = true
            binding.composer.composerInput.setText(draft.text)
            binding.composer.composerInput.setSelection(binding.composer.composerInput.length()); updatingComposer = false
        }
        pushPendingSend()
        // Precedence: the unavailable text first, then "connecting" while not connected; otherwise
        // the status is hidden.
        showStatus(unavailable ?: if (!connected) getString(R.string.connecting) else null)
        // Without attachments, renderActions is called directly to update the buttons.
        if (::attachments.isInitialized) attachments.render() else renderActions()
    }

    private fun pushPendingSend() {
        if (!::surface.isInitialized || !surface.ready) return
        // The surface always gets the current pending slot, with empty text when
        // nothing is in flight.
        val id = draft.requestId
        val state = draft.state
        val message = JSONObject().put("op", "pending").put("id", id.orEmpty())
        // Error and messageId are added only when the draft has them.
        if (id != null && state != null) {
            message.put("text", draft.submittedText()).put("state", state)
            draft.error?.let { message.put("error", it) }
            draft.messageId?.let { message.put("messageId", it) }
            surface.receive(message)
        } else surface.receive(message.put("text", ""))
    }

    /**
     * Each fixed key sends its name through sendKey. Ctrl and Alt are checkable toggles that the
     * next typed character consumes.
     */
    private fun bindKeys() {
        listOf(
            binding.chatKeys.chatKeyEsc to "escape", binding.chatKeys.chatKeyTab to "tab", binding.chatKeys.chatKeyCtrlC to "ctrl-c",
            binding.chatKeys.chatKeyUp to "up", binding.chatKeys.chatKeyDown to "down", binding.chatKeys.chatKeyLeft to "left", binding.chatKeys.chatKeyRight to "right",
            binding.chatKeys.chatKeyHome to "home", binding.chatKeys.chatKeyEnd to "end", binding.chatKeys.chatKeyEnter to "enter"
        ).forEach { (button, key) -> button.setOnClickListener { sendKey(key) } }
        listOf(binding.chatKeys.chatKeyCtrl, binding.chatKeys.chatKeyAlt).forEach { sticky ->
            sticky.setOnClickListener {
                // Modifiers are mutually exclusive.
                val other = if (sticky === binding.chatKeys.chatKeyCtrl) binding.chatKeys.chatKeyAlt else binding.chatKeys.chatKeyCtrl
                // Checking one toggle unchecks the other; unchecking one leaves the other
                // unchanged.
                if (sticky.isChecked) other.isChecked = false
            }
        }
    }

    /**
     * If both were somehow checked, Ctrl wins.
     */
    private fun armedModifier(): String? = when {
        binding.chatKeys.chatKeyCtrl.isChecked -> "ctrl"
        binding.chatKeys.chatKeyAlt.isChecked -> "alt"
        else -> null
    }

    private fun clearModifiers() {
        listOf(binding.chatKeys.chatKeyCtrl, binding.chatKeys.chatKeyAlt).forEach {
            it.isChecked = false
        }
    }

    /**
     * Asks ComposerModifier for a key from the armed modifier and the text change. Without a key,
     * an armed modifier is cleared only when keys are unusable. If the key fails to send, the
     * typed text stays. On success the editor and draft go back to the old text and the modifiers
     * are released.
     */
    private fun consumeModifiedCharacter(before: String, after: String): Boolean {
        val modifier = armedModifier()
        val key = ComposerModifier.keyFor(modifier, before, after, keysUsable())
        if (key == null) {
            if (modifier != null && !keysUsable()) clearModifiers()
            return false
        }
        if (!sendKey(key)) { clearModifiers(); return false }
        updatingComposer = true
        binding.composer.composerInput.setText(before)
        binding.composer.composerInput.setSelection(before.length)
        updatingComposer = false
        draft.text = before
        clearModifiers()
        return true
    }

    /**
     * The id is registered before the write so the result can be matched, and it is removed again
     * if the write fails.
     */
    private fun sendKey(key: String): Boolean {
        if (!keysUsable()) return false
        val request = UUID.randomUUID().toString()
        pendingKeys += request
        val delivered = client?.sendControl(
            "t" to "agent_chat_key",
            "requestId" to request,
            "conversationId" to conversationId,
            "generation" to epoch.generation,
            "key" to key) ?: false
        if (!delivered) {
            pendingKeys.remove(request)
            Toast.makeText(this, R.string.key_send_failed, Toast.LENGTH_SHORT).show()
        }
        return delivered
    }

    /**
     * Keys, like uploads, need uploadGate to allow the current generation. That happens only after
     * a snapshot or append from this subscription advertised attachments.
     */
    private fun keysUsable(): Boolean =
        started && connected && subscribed && client != null && uploadGate.allows(epoch.generation)

    /**
     * Unusable keys are dimmed to 40% alpha and disabled one child at a time.
     */
    private fun renderKeys() {
        if (!::binding.isInitialized) return
        val enabled = keysUsable()
        binding.chatKeys.chatExtraKeys.alpha = if (enabled) 1f else 0.4f
        for (index in 0 until binding.chatKeys.chatExtraKeys.childCount) {
            binding.chatKeys.chatExtraKeys.getChildAt(index).isEnabled = enabled
        }
    }

    /**
     * True while the IME holds a composing span. A null text or no span gives -1, which means
     * false.
     */
    private fun composing(): Boolean =
        (binding.composer.composerInput.text?.let {
            BaseInputConnection.getComposingSpanStart(it)
        } ?: -1) >= 0

    private fun showStatus(status: String?) {
        binding.chatStatus.text = status.orEmpty()
        binding.chatStatus.visibility = if (status.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Example: connected, subscribed, send allowed, nothing pending, attachments idle, an empty
     * editor and one ready attachment, so Send is enabled. Retry shows whenever the draft is
     * retryable but works only with a live subscription that allows sending.
     */
    private fun renderActions() {
        if (!::binding.isInitialized) return
        val attachmentCount = if (::attachments.isInitialized) attachments.readyCount else 0
        val settled = !::attachments.isInitialized || attachments.isIdle
        val tooLong = draft.text.length > MAX_PROMPT
        if (tooLong) showStatus(getString(R.string.agent_chat_too_long))
        val enabled = started && connected && subscribed && canSend
        binding.composer.composerSend.isEnabled = enabled && !draft.pending && settled && !tooLong &&
            (draft.text.isNotBlank() || attachmentCount > 0)
        binding.retry.visibility = if (draft.retryable) View.VISIBLE else View.GONE
        binding.retry.isEnabled = enabled && draft.retryable
        binding.copyPending.visibility = if (draft.state == "uncertain") View.VISIBLE else View.GONE
        renderKeys()
    }

    /**
     * Snapshots are never queued because initialSnapshot already holds them for replay. The 33rd
     * early event clears the queue and posts a full reconnect.
     */
    private fun deliverToSurface(message: JSONObject) {
        if (surface.ready) surface.receive(message)
        else if (message.optString("op") != "snapshot") {
            // Events that arrive before the surface is ready are queued; an
            // overflow forces a fresh connection instead of growing without bound.
            if (queuedEvents.size < 32) {
                queuedEvents.addLast(message)
            } else {
                queuedEvents.clear(); handler.post { if (started) connect() }
            }
        }
    }

    /**
     * Handles a message from the chat surface. Every value coming from the
     * renderer is untrusted.
     */
    internal fun onSurfaceMessage(message: JSONObject) {
        when (message.optString("op")) {
            // Only the surface of the current subscription may page history, one
            // request at a time.
            "earlier" -> {
                if (started && subscribed &&
                    message.optInt("generation", -1) == epoch.generation && earlierRequest == null) {
                    // A missing or negative cursor sends nothing and leaves earlierRequest null.
                    message.optLong("cursor", -1L).takeIf { it >= 0 }?.let { cursor ->
                        val request = UUID.randomUUID().toString(); earlierRequest = request
                        val sent = client?.sendControl(
                            "t" to "agent_chat_earlier",
                            "requestId" to request,
                            "conversationId" to conversationId,
                            "generation" to epoch.generation,
                            "cursor" to cursor) ?: false
                        // A failed write frees the slot at once. The 10 s timer below then finds a
                        // different id and does nothing.
                        if (!sent) earlierRequest = null
                        // A lost or ignored response must not leave history paging
                        // disabled forever.
                        handler.postDelayed({
                            if (earlierRequest == request) {
                                earlierRequest = null
                                showStatus(getString(R.string.agent_chat_history_retry))
                            }
                        }, 10_000L)
                    }
                }
            }
            // A gone renderer is replaced; a reset keeps the same view.
            AgentChatWebView.SURFACE_GONE -> surfaceLost(true)
            AgentChatWebView.SURFACE_RESET -> surfaceLost(false)
            "ready" -> {
                // Match the surface theme to the current night mode.
                val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                surface.receive(JSONObject().put("op", "theme").put("theme", if (dark) "dark" else "light"))
                // SUBSCRIBE starts a subscription. REPLAY sends the snapshot followed by queued
                // events in arrival order. WAIT discards both, since a new snapshot is still to
                // come.
                when (gate.becameReady(connected, subscribed)) {
                    SurfaceReadyAction.SUBSCRIBE -> subscribe()
                    SurfaceReadyAction.REPLAY -> { initialSnapshot?.let { surface.receive(it) }; queuedEvents.forEach(surface::receive); queuedEvents.clear() }
                    SurfaceReadyAction.WAIT -> { initialSnapshot = null; queuedEvents.clear() }
                }
                // Always publish the current pending slot to a ready surface.
                pushPendingSend()
            }
            "copy" -> copy(message.optString("data"))
            "open" -> ArtifactPreviewActivity.open(
                this, message.optString("url"), conversationId, pin?.hostId)
        }
    }

    /**
     * Drops all per-subscription state, unsubscribes and advances the generation. Late messages
     * for the old surface are therefore rejected, and the new surface's "ready" leads the gate to
     * a fresh subscription.
     */
    private fun surfaceLost(recreate: Boolean) {
        // A lost renderer always recreates; a plain reset is handled only once,
        // as decided by the shared gate.
        if (!gate.reset() && !recreate) return
        initialSnapshot = null; queuedEvents.clear(); earlierRequest = null; canSend = false
        uploadGate.revoked()
        handler.removeCallbacks(unsupportedTimeout)
        if (subscribed) {
            client?.sendControl(
                "t" to "agent_chat_unsubscribe",
                "conversationId" to conversationId)
            subscribed = false; epoch.nextSubscription()
        }
        // It is unknown whether the host accepted the pending call, so it becomes
        // uncertain.
        draft.disconnected(getString(R.string.agent_chat_uncertain))
        renderComposer()
        // A plain reset keeps the existing view.
        if (!recreate) return
        replaceSurface()
    }

    /**
     * Does nothing while finishing or destroyed. The old view is detached before it is released,
     * then a new one is added that will report "ready" again.
     */
    private fun replaceSurface() {
        if (isFinishing || isDestroyed || !::binding.isInitialized) return
        val previous = surface
        binding.surfaceContainer.removeAllViews()
        previous.release()
        surface = AgentChatWebView(this, ::onSurfaceMessage)
        binding.surfaceContainer.addView(surface, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Calling it while finishing does nothing, so a second fallback cannot start another terminal.
     */
    private fun openTerminal() {
        if (isFinishing) return
        // When a terminal already sits beneath this chat, return to it instead of
        // opening another one.
        if (intent.getBooleanExtra("return_to_terminal", false)) {
            finish(); return
        }
        // The "is_herdr" extra defaults to true. The host id comes from the pin when it is
        // non-empty, otherwise from the resolved settings.
        val herdr = intent.getBooleanExtra("is_herdr", true)
        startActivity(TerminalActivity.attachIntent(
            this, conversationId, displayName, herdr,
            pin?.hostId?.takeIf { it.isNotEmpty() } ?: settings.hostId))
        finish()
    }

    /**
     * Every copy shares one clip label and ends with a short toast.
     */
    private fun copy(text: String) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(
            ClipData.newPlainText(getString(R.string.agent_chat_title), text))
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        /**
         * Measured with String.length, that is in UTF-16 code units, so a character outside the
         * Basic Multilingual Plane counts as two.
         */
        const val MAX_PROMPT = 16_000
    }
}
