/*
 * Shows one host session in a terminal view and keeps it connected while the activity is visible.
 * Session and host identity come from saved state or the launching intent. Once the activity is
 * started and the terminal view has reported its size, a NorrovelClient is created; onReady then
 * either attaches to the known session or asks the host to create one. The sid from the host's
 * reply gates keyboard input, composer sending, image uploads and acceptance of pty output and
 * mobile snapshots or patches. The fatal flag, connectGeneration and the delayed reconnect
 * runnable together decide whether a dropped connection is retried after three seconds. Closing a
 * session uses the same connection path: the kill is sent as soon as a ready client exists, and
 * the activity finishes shortly afterwards.
 */
package com.norrovel.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.brain.BrainActivity
import com.norrovel.android.brain.VoiceCallUiState
import com.norrovel.android.brain.VoiceSettingsStore
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityTerminalBinding
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.notifications.AgentMonitorService
import com.norrovel.android.notifications.CompletionNotificationRoute
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.review.ReviewActivity
import com.norrovel.android.terminal.TerminalWebView
import com.norrovel.android.ui.applyWindowInsets
import com.norrovel.android.watch.WatchGatewayService
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Listens to both the client and the terminal view. Client callbacks that change views go through
 * runOnUiThread, except the mobile snapshot and patch branches in onControl.
 */
class TerminalActivity : AppCompatActivity(), NorrovelClient.Listener, TerminalWebView.Listener {
    /**
     * Main-thread handler that runs reconnect, hideStatus and the delayed finish. Cancelling works
     * because removeCallbacks is always given the same Runnable instances.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var binding: ActivityTerminalBinding

    private lateinit var displayName: String
    private lateinit var agent: String
    /**
     * Null means onReady will ask the host to create a session; filled in from a session_created
     * or attach_ok reply.
     */
    private var sessionId: String? = null
    private var hostId: String? = null
    /**
     * Chooses whether the view-mode menu item is shown and whether mobile presentation can be
     * requested on attach.
     */
    private var isHerdr = false
    private var reviewAvailable = false
    /**
     * Id of the only review probe whose reply is accepted; connectNow clears it so replies from an
     * earlier connection are ignored.
     */
    private var reviewProbeRequestId: String? = null
    /**
     * Starts as "working"; after a probe it is one of working, branch or files.
     */
    private var reviewMode = "working"
    /**
     * Null is a third state that forces the next render to reapply orb visibility and the
     * screen-on flag; onStart resets it.
     */
    private var voiceMiniActive: Boolean? = null
    private var keepVoiceScreenAwake = true

    private var client: NorrovelClient? = null
    /**
     * Set only from an attach or create reply, and cleared by connectNow, onTransientDisconnect
     * and onStop, so a non-null value means a live attachment.
     */
    private var sid: Int? = null
    /**
     * True between onStart and onStop; reconnect attempts and delayed connections check it before
     * doing anything.
     */
    private var started = false
    /**
     * When true, the reconnect runnable does nothing. The menu reconnect, the view-mode toggle and
     * deleteSession clear it.
     */
    private var fatal = false
    /**
     * Set only by deleteSession and never cleared, so once a delete starts every later connect
     * sends a kill instead of attaching.
     */
    private var deleteRequested = false
    /**
     * False until the view reports its size; until then onStart does not connect, and
     * onTerminalReady does the first connect instead.
     */
    private var terminalReady = false
    /**
     * Incremented by onStop and by each connectNow that passes settings checks; a startConnection
     * closure only runs if its captured value still matches.
     */
    private var connectGeneration = 0
    /**
     * Placeholder size until onTerminalReady reports the real grid; it is sent with every attach
     * or create.
     */
    private var cols = 80
    private var rows = 24

    /**
     * Whether a herdr session is shown in the host's mobile presentation (snapshots and patches)
     * rather than the raw terminal.
     */
    private var mobilePresentation = true

    /**
     * A single worker encodes picked images one at a time, in queue order, off the main thread;
     * onDestroy shuts it down.
     */
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Request ids of uploads still in flight; while it is non-empty, attach and send stay disabled
     * and submitComposer returns early.
     */
    private val pendingUploads = LinkedHashSet<String>()
    /**
     * Host paths returned by finished uploads; ComposerPayload.build folds them into the next
     * message, and they are cleared after sending.
     */
    private val attachmentPaths = ArrayList<String>()

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. Each chosen URI is queued separately, and an
     * empty selection does nothing.
     */
    private val imagePicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            uris.forEach { queueImage(it) }
        }

    /**
     * Visibility and the keep-screen-on flag change only when the active state flips. The screen
     * is kept on while no call is active or when the setting asks for it, and the flag is cleared
     * only for an active call with the setting off. Mode and level are refreshed on every active
     * snapshot.
     */
    private fun renderVoiceMiniOrb(snapshot: VoiceCallUiState.Snapshot) {
        if (voiceMiniActive != snapshot.active) {
            voiceMiniActive = snapshot.active
            binding.voiceMiniOrb.visibility = if (snapshot.active) View.VISIBLE else View.GONE
            if (!snapshot.active || keepVoiceScreenAwake) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        if (snapshot.active) {
            binding.voiceMiniOrb.mode = snapshot.mode
            binding.voiceMiniOrb.level = snapshot.level
        }
    }

    /**
     * Each snapshot is rendered through runOnUiThread, so views are touched only on the main
     * thread; onStart registers this listener and onStop removes it.
     */
    private val voiceCallUiListener: (VoiceCallUiState.Snapshot) -> Unit = { snapshot ->
        runOnUiThread { renderVoiceMiniOrb(snapshot) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTerminalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets(binding.root, true)

        // Saved state wins over the intent, so a recreated activity keeps a session created after
        // launch. For example, after createIntent leads the host to create session "abc", a
        // rotation restores "abc" instead of creating a second session.
        sessionId = if (savedInstanceState != null && savedInstanceState.getString(STATE_SESSION_ID) != null) {
            savedInstanceState.getString(STATE_SESSION_ID)
        } else {
            intent.getStringExtra(EXTRA_SESSION_ID)
        }
        hostId = if (savedInstanceState != null && savedInstanceState.getString(STATE_HOST_ID) != null) {
            savedInstanceState.getString(STATE_HOST_ID)
        } else {
            intent.getStringExtra(EXTRA_HOST_ID)
        }
        // Runs before any connect, so the SettingsStore.load in connectNow already sees the routed
        // host profile.
        routeToRequestedHost()
        // Read only from the intent; it matters only when onReady creates a new session.
        agent = intent.getStringExtra(EXTRA_AGENT) ?: "shell"
        displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME) ?: agent
        // Whenever a bundle exists, its value is used, even if the intent says otherwise.
        isHerdr = if (savedInstanceState != null) {
            savedInstanceState.getBoolean(STATE_IS_HERDR)
        } else {
            intent.getBooleanExtra(EXTRA_IS_HERDR, false)
        }
        mobilePresentation = if (savedInstanceState != null) {
            savedInstanceState.getBoolean(STATE_MOBILE_PRESENTATION)
        } else {
            // Default ON for herdr sessions.
            isHerdr
        }
        binding.toolbar.title = displayName
        binding.toolbar.subtitle = sessionId ?: getString(R.string.connecting)
        updateToolbarMenu()
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Presentation is only chosen in the attach message, so toggling it forces a fresh
                // connection; fatal is cleared so that connection can proceed.
                R.id.action_view_mode -> { mobilePresentation = !mobilePresentation; updateToolbarMenu(); fatal = false; connectNow(); true }
                R.id.action_keyboard -> {
                    showKeyboard(); true
                }
                R.id.action_copy -> {
                    binding.terminalView.copySelection(); true
                }

                R.id.action_paste -> {
                    pasteClipboard(); true
                }

                // Opens review with the mode from the latest probe; the item stays disabled until
                // a probe reports the review as available.
                R.id.action_review -> {
                    sessionId?.let {
                        startActivity(
                            ReviewActivity.intent(
                                this,
                                it,
                                displayName,
                                hostId,
                                reviewMode
                            )
                        )
                    }
                    true
                }

                R.id.action_global -> {
                    // Reorder-to-front with single-top reuses an existing BrainActivity instead of
                    // stacking a new one.
                    sessionId?.let {
                        startActivity(
                            BrainActivity.fromSessionIntent(this, it)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        )
                    }
                    true
                }

                R.id.action_reconnect -> {
                    // Clearing fatal lets the user retry after a failure that shouldRetry judged
                    // fatal, or after the session exited.
                    fatal = false; connectNow(); true
                }

                R.id.action_close_session -> {
                    confirmDeleteSession(); true
                }

                else -> false
            }
        }
        // This button appears only when showStatus is called with allowDelete and no delete is
        // under way.
        binding.deleteSession.setOnClickListener { confirmDeleteSession() }
        binding.terminalView.listener = this
        binding.voiceMiniOrb.setCompactMode(true)
        binding.voiceMiniOrb.setOnClickListener {
            startActivity(
                BrainActivity.intent(this)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
        bindExtraKeys()
        bindComposer()
        // The first render uses the current snapshot, so the orb is correct before any listener
        // callback arrives.
        renderVoiceMiniOrb(VoiceCallUiState.current())
    }

    /**
     * The screen-awake setting is reloaded on every start, and voiceMiniActive is reset so the
     * next snapshot reapplies the window flag.
     */
    override fun onStart() {
        super.onStart()
        started = true
        keepVoiceScreenAwake = VoiceSettingsStore(this).load().keepScreenAwake
        voiceMiniActive = null
        VoiceCallUiState.addListener(voiceCallUiListener)
        VoiceCallUiState.setSurfaceVisible(this, true)
        // Only connects if the terminal already reported its size; on a first start,
        // onTerminalReady connects instead.
        if (terminalReady) connectNow()
    }

    /**
     * Bumping the generation voids any startConnection still waiting on resetTerminal. Cancelling
     * the reconnect and dropping the client and sid leaves nothing to reconnect while the activity
     * is hidden.
     */
    override fun onStop() {
        started = false
        VoiceCallUiState.setSurfaceVisible(this, false)
        VoiceCallUiState.removeListener(voiceCallUiListener)
        connectGeneration += 1
        handler.removeCallbacks(reconnect)
        client?.disconnect()
        client = null
        sid = null
        updateComposerState()
        super.onStop()
    }

    /**
     * shutdownNow drops any encodes still waiting in the executor queue before the terminal view
     * is released.
     */
    override fun onDestroy() {
        imageExecutor.shutdownNow()
        binding.terminalView.release()
        super.onDestroy()
    }

    /**
     * The session id is saved so a recreation reattaches to a session that was created after
     * launch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_SESSION_ID, sessionId)
        outState.putString(STATE_HOST_ID, hostId)
        outState.putBoolean(STATE_IS_HERDR, isHerdr)
        outState.putBoolean(STATE_MOBILE_PRESENTATION, mobilePresentation)
        super.onSaveInstanceState(outState)
    }

    /**
     * A connection needs both a reported size and a started activity, whichever comes last.
     */
    override fun onTerminalReady(cols: Int, rows: Int) {
        terminalReady = true
        this.cols = cols
        this.rows = rows
        if (started) connectNow()
    }

    /**
     * The new size is sent at once only while attached; otherwise it goes out with the next attach
     * or create.
     */
    override fun onTerminalResize(cols: Int, rows: Int) {
        this.cols = cols
        this.rows = rows
        sid?.let { client?.sendResize(it, cols, rows) }
    }

    override fun onTerminalTitle(title: String) {
        // Blank titles are ignored and long ones are cut to 80 characters.
        if (title.isNotBlank()) binding.toolbar.title = title.take(80)
    }

    override fun onSelectionCopied() {
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * IME visibility is read before focusing. The hide is posted so it runs after the focus
     * change, which makes a tap move focus without opening a keyboard that was closed.
     */
    override fun onTerminalTouched() {
        val hadIme =
            ViewCompat.getRootWindowInsets(binding.root)?.isVisible(WindowInsetsCompat.Type.ime()) == true
        binding.composerInput.requestFocus()
        // Focus the composer; if the soft keyboard was not already showing, keep it hidden.
        if (!hadIme) {
            binding.composerInput.post {
                val input = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                input.hideSoftInputFromWindow(binding.composerInput.windowToken, 0)
            }
        }
    }

    /**
     * Ignored when not attached. A revision of 0 or more is sent to the host; a negative revision
     * sends the request without one.
     */
    override fun onTranscriptResync(revision: Int) {
        val attachedSid = sid ?: return
        if (revision >= 0) {
            client?.sendControl(
                "t" to "terminal_mobile_resync",
                "sid" to attachedSid,
                "revision" to revision,
            )
        } else {
            client?.sendControl("t" to "terminal_mobile_resync", "sid" to attachedSid)
        }
    }

    /**
     * All handling runs on the UI thread. The delete button is offered only after a drop has set
     * reconnectingMode. For Failed, fatal is decided before onTransientDisconnect so it knows
     * whether to retry; for example, "Invalid password" contains "password" and stops retries.
     */
    override fun onConnectionState(state: ConnectionState) {
        runOnUiThread {
            when (state) {
                ConnectionState.Connecting -> {
                    showStatus(
                        getString(
                            when {
                                deleteRequested -> R.string.deleting_session
                                reconnectingMode -> R.string.reconnecting
                                else -> R.string.connecting
                            },
                        ),
                        persistent = true,
                        allowDelete = reconnectingMode,
                    )
                }

                ConnectionState.Authenticating -> showStatus(
                    getString(if (deleteRequested) R.string.deleting_session else R.string.authenticating),
                    persistent = true,
                    allowDelete = reconnectingMode,
                )
                ConnectionState.Connected -> showStatus(getString(R.string.terminal_waiting), persistent = true)
                ConnectionState.Disconnected -> onTransientDisconnect(getString(R.string.disconnected))
                is ConnectionState.Failed -> {
                    fatal = !shouldRetry(state.message)
                    onTransientDisconnect(state.message)
                }
            }
        }
    }

    /**
     * Conditions are checked again when the delay ends, because the activity may have stopped or
     * become fatal in the meantime.
     */
    private val reconnect = Runnable { if (started && terminalReady && !fatal) connectNow() }

    /**
     * With a delete pending, only the kill is sent, and the activity finishes only if sendControl
     * reports success. Otherwise it attaches or creates. For example, a herdr session in mobile
     * view sends presentation "mobile" with mobilePatches true, while every other case sends
     * "terminal" and false.
     */
    override fun onReady(client: NorrovelClient) {
        val currentSessionId = sessionId
        if (deleteRequested && currentSessionId != null) {
            if (client.sendControl(
                    "t" to "kill",
                    "sessionId" to currentSessionId,
                )
            ) {
                finishAfterDelete()
            }
            return
        }
        if (currentSessionId != null) {
            client.sendControl(
                "t" to "attach",
                "sessionId" to currentSessionId,
                "cols" to cols,
                "rows" to rows,
                // Mobile presentation and patches are requested only for herdr sessions in mobile view.
                "presentation" to if (isHerdr && mobilePresentation) "mobile" else "terminal",
                "mobilePatches" to (isHerdr && mobilePresentation),
            )
        } else {
            client.sendControl(
                "t" to "session_create",
                "agent" to agent,
                "cols" to cols,
                "rows" to rows,
                "clientPlatform" to "android",
                "clientName" to Build.MODEL,
            )
        }
    }

    /**
     * Unknown message types are ignored.
     */
    override fun onControl(message: ControlMessage) {
        when (message.type) {
            "session_created", "attach_ok" -> {
                // Create and attach replies are handled alike; if sessionId or sid is missing, the
                // whole reply is dropped.
                val attachedSession = message.string("sessionId") ?: return
                val attachedSid = message.int("sid") ?: return
                sessionId = attachedSession
                sid = attachedSid
                // Clearing reconnectingMode makes the next Connecting status read "connecting" and
                // hides the delete offer.
                reconnectingMode = false
                runOnUiThread {
                    binding.toolbar.subtitle = attachedSession
                    updateToolbarMenu()
                    showStatus(getString(R.string.terminal_attached), persistent = false)
                    updateComposerState()
                }
                // Each new attachment asks again whether review is available, since connectNow
                // reset that to false.
                requestReviewProbe()
            }

            "review_probe_result" -> handleReviewProbe(message)
            "session_exit" -> {
                // A missing exit code is shown as 0; fatal stops reconnects, and the snackbar's OK
                // button closes the activity.
                val code = message.int("exitCode") ?: 0
                fatal = true
                runOnUiThread {
                    showStatus(getString(R.string.terminal_exited, code), persistent = true)
                    Snackbar.make(
                        binding.root,
                        getString(R.string.terminal_exited, code),
                        Snackbar.LENGTH_INDEFINITE,
                    )
                        .setAction(android.R.string.ok) { finish() }
                        .show()
                }
            }

            "error" -> {
                // Only text containing "no session" or "unknown agent", in any case, is fatal and
                // disconnects. Any other error sets fatal back to false, so a later drop will
                // still reconnect.
                val messageText = message.string("message") ?: "Host rejected the request"
                val missing = messageText.contains("no session", true) ||
                    messageText.contains("unknown agent", true)
                fatal = missing
                runOnUiThread { showStatus(messageText, persistent = true) }
                if (fatal) client?.disconnect()
            }

            "session_upload_result" -> runOnUiThread { handleUploadResult(message) }
            "terminal_mobile_snapshot" -> {
                val attachedSid = message.int("sid") ?: return
                val revision = message.int("revision") ?: return
                val payload = message.bytes("payload") ?: return
                // Dropped unless it is for the current attachment, so frames from an earlier sid
                // never reach the view.
                if (attachedSid != sid) return
                binding.terminalView.applyMobileSnapshot(revision, payload)
            }

            "terminal_mobile_patch" -> {
                val attachedSid = message.int("sid") ?: return
                val baseRevision = message.int("baseRevision") ?: return
                val revision = message.int("revision") ?: return
                val payload = message.bytes("payload") ?: return
                if (attachedSid != sid) return
                // The view receives the base revision along with the new revision.
                binding.terminalView.applyMobilePatch(baseRevision, revision, payload)
            }

            "tool_request" -> rejectToolRequest(message)
        }
    }

    @Throws(IOException::class)
    override fun onPtyOutput(
        sid: Int,
        data: ByteArray,
    ) {
        // Output for any other sid is dropped.
        if (sid == this.sid) binding.terminalView.write(data)
    }

    /**
     * Tears down the old client and all per-connection state first, so even a paused or invalid
     * configuration leaves no old connection running. If a session id is known, resetTerminal
     * clears the view and calls startConnection afterwards; with no id, the connection starts at
     * once.
     */
    private fun connectNow() {
        handler.removeCallbacks(reconnect)
        client?.disconnect()
        sid = null
        pendingUploads.clear()
        reviewProbeRequestId = null
        reviewAvailable = false
        updateToolbarMenu()
        val settings = SettingsStore.load(this)
        // When the connection is paused, stop before any client is created.
        if (!settings.connectionEnabled) {
            // Paused connections are marked fatal, so no reconnect fires until the user retries or
            // the activity restarts; each connectNow checks the setting again.
            fatal = true
            reconnectingMode = false
            showStatus(getString(R.string.connection_paused), persistent = true)
            binding.toolbar.subtitle = getString(R.string.connection_paused)
            updateComposerState()
            return
        }
        // A non-null validation message stops the connection and stays on screen as a persistent
        // status.
        settings.validationError()
            ?.let {
                fatal = true
                showStatus(it, persistent = true)
                return
            }
        connectGeneration += 1
        val generation = connectGeneration
        val startConnection = {
            if (started && generation == connectGeneration) {
                client = NorrovelClient(settings, this).apply { connect() }
            }
        }
        if (sessionId != null) {
            binding.terminalView.resetTerminal(startConnection)
        } else {
            startConnection()
        }
    }

    /**
     * Does nothing without a requested host. It resolves that host against the current settings
     * and stored profiles. When the result differs, it selects the profile by key, saves the
     * routed settings if selection fails, and then tells the watch and monitor services about the
     * switch.
     */
    private fun routeToRequestedHost() {
        val requested = hostId ?: return
        val current = SettingsStore.load(this)
        val routed = CompletionNotificationRoute(
            requested,
            sessionId.orEmpty(),
        ).resolve(current, SettingsStore.profiles(this))
        if (routed != current) {
            if (!SettingsStore.select(this, routed.profileKey)) {
                SettingsStore.save(this, routed)
            }
            WatchGatewayService.sync(this)
            AgentMonitorService.switchHost(this)
        }
    }

    /**
     * True after a drop or once a delete starts; it chooses the "reconnecting" label and offers
     * the delete button, and is cleared by an attach or a paused connection.
     */
    private var reconnectingMode = false

    /**
     * While a delete is pending, it keeps the deleting status and retries, so the kill is sent on
     * the next ready client. Otherwise the message is shown and, unless the failure is fatal,
     * replaced with a reconnecting status and a retry in three seconds.
     */
    private fun onTransientDisconnect(message: String) {
        sid = null
        if (deleteRequested && started && !fatal) {
            showStatus(getString(R.string.deleting_session), persistent = true)
            binding.toolbar.subtitle = getString(R.string.deleting_session)
            handler.removeCallbacks(reconnect)
            handler.postDelayed(reconnect, RECONNECT_DELAY_MS)
            return
        }
        showStatus(message, persistent = true)
        updateComposerState()
        if (started && !fatal) {
            reconnectingMode = true
            binding.toolbar.subtitle = getString(R.string.reconnecting)
            showStatus(
                getString(R.string.reconnecting),
                persistent = true,
                allowDelete = canDeleteSession(),
            )
            handler.removeCallbacks(reconnect)
            handler.postDelayed(reconnect, RECONNECT_DELAY_MS)
        }
    }

    /**
     * A case-insensitive substring check; for example, "Host not found: lab" matches "host not
     * found" and returns false, so the failure is treated as fatal.
     */
    private fun shouldRetry(message: String): Boolean {
        val fatalMarkers =
            listOf("password", "fingerprint", "authentication", "host not found", "multiple hosts", "invalid")
        return fatalMarkers.none { message.contains(it, true) }
    }

    /**
     * A persistent status stays until replaced; a transient one hides after 1.2 seconds.
     * Cancelling hideStatus first stops an earlier transient timer from hiding a newer persistent
     * message.
     */
    private fun showStatus(
        message: String,
        persistent: Boolean,
        allowDelete: Boolean = false,
    ) {
        binding.terminalStatus.text = message
        binding.terminalStatusBar.visibility = View.VISIBLE
        binding.deleteSession.visibility =
            if (allowDelete && !deleteRequested) View.VISIBLE else View.GONE
        handler.removeCallbacks(hideStatus)
        if (!persistent) handler.postDelayed(hideStatus, STATUS_HIDE_DELAY_MS)
    }

    private val hideStatus = Runnable {
        binding.terminalStatusBar.visibility = View.GONE
    }

    /**
     * The view-mode item appears only for herdr sessions, and its title names the mode a tap
     * switches to. Review is shown once a session id exists, but enabled only after a probe
     * reports it available.
     */
    private fun updateToolbarMenu() {
        binding.toolbar.menu.findItem(R.id.action_view_mode)?.apply {
            isVisible = isHerdr
            setTitle(if (mobilePresentation) R.string.desktop_screen else R.string.mobile_view)
        }
        binding.toolbar.menu.findItem(R.id.action_close_session)?.isVisible = canDeleteSession()
        binding.toolbar.menu.findItem(R.id.action_review)?.apply {
            isVisible = !sessionId.isNullOrBlank()
            isEnabled = reviewAvailable
        }
        binding.toolbar.menu.findItem(R.id.action_global)?.isVisible = !sessionId.isNullOrBlank()
    }

    /**
     * Each probe gets a fresh id, so only the reply to the newest probe is accepted.
     */
    private fun requestReviewProbe() {
        val target = sessionId ?: return
        val requestId = UUID.randomUUID().toString()
        reviewProbeRequestId = requestId
        client?.sendControl(
            "t" to "review_probe",
            "requestId" to requestId,
            "sessionId" to target,
        )
    }

    /**
     * Both the request id and the session id must match. A missing "available" counts as false.
     * The mode is kept only if it is working, branch or files; for example, "diff" or a missing
     * value becomes "files".
     */
    private fun handleReviewProbe(message: ControlMessage) {
        if (message.string("requestId") != reviewProbeRequestId || message.string("sessionId") != sessionId) return
        reviewProbeRequestId = null
        reviewAvailable = message.boolean("available") == true
        reviewMode = message.string("mode")?.takeIf { it == "working" || it == "branch" || it == "files" } ?: "files"
        runOnUiThread { updateToolbarMenu() }
    }

    private fun canDeleteSession(): Boolean = !sessionId.isNullOrBlank()

    /**
     * Ignored when there is no session or a delete is already in progress.
     */
    private fun confirmDeleteSession() {
        if (!canDeleteSession() || deleteRequested) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.close_session)
            .setMessage(getString(R.string.delete_session_message, displayName))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete_session) { _, _ -> deleteSession() }
            .show()
    }

    /**
     * When attached, and the client accepts the kill, the activity finishes right away. Otherwise
     * fatal is cleared and reconnectingMode set so that retries continue until a ready client
     * carries the kill.
     */
    private fun deleteSession() {
        val target = sessionId ?: return
        deleteRequested = true
        fatal = false
        reconnectingMode = true
        handler.removeCallbacks(reconnect)
        showStatus(getString(R.string.deleting_session), persistent = true)
        binding.toolbar.menu.findItem(R.id.action_close_session)?.isEnabled = false
        if (sid != null && client?.sendControl("t" to "kill", "sessionId" to target) == true) {
            finishAfterDelete()
        } else {
            // Reconnect; onReady sends the kill once the client is ready.
            connectNow()
        }
    }

    /**
     * Marking fatal stops any reconnect. Finishing after 250 ms is skipped if the activity is
     * already finishing.
     */
    private fun finishAfterDelete() {
        fatal = true
        handler.removeCallbacks(reconnect)
        handler.postDelayed({ if (!isFinishing) finish() }, DELETE_FINISH_DELAY_MS)
    }

    /**
     * Ctrl and Alt are checkable toggles whose alpha shows their state; they modify the next
     * composer submission or extra-key tap and are then cleared.
     */
    private fun bindExtraKeys() {
        binding.keyEsc.setOnClickListener { sendSequence(byteArrayOf(27)) }
        binding.keyTab.setOnClickListener { sendSequence(byteArrayOf(9)) }
        binding.keyHome.setOnClickListener { sendSequence("\u001b[H".toByteArray()) }
        binding.keyUp.setOnClickListener { sendSequence("\u001b[A".toByteArray()) }
        binding.keyDown.setOnClickListener { sendSequence("\u001b[B".toByteArray()) }
        binding.keyLeft.setOnClickListener { sendSequence("\u001b[D".toByteArray()) }
        binding.keyRight.setOnClickListener { sendSequence("\u001b[C".toByteArray()) }
        binding.keyEnd.setOnClickListener { sendSequence("\u001b[F".toByteArray()) }
        binding.keyEnter.setOnClickListener { sendSequence(byteArrayOf(13)) }
        binding.keyCopy.setOnClickListener { binding.terminalView.copySelection() }
        binding.keyPaste.setOnClickListener { pasteClipboard() }
        listOf(binding.keyCtrl, binding.keyAlt).forEach { button ->
            button.alpha = 0.72f
            button.setOnClickListener { updateModifierAppearance(button) }
        }
    }

    private fun updateModifierAppearance(button: MaterialButton) {
        button.alpha = if (button.isChecked) 1.0f else 0.72f
        // Keep focus in the composer so the following typing goes there.
        binding.composerInput.requestFocus()
    }

    /**
     * Ctrl applies only when the whole text is one character that ctrlByte maps; Alt prefixes byte
     * 27. For example, with both checked, "c" becomes 'C' (67 - 64 = 3), giving bytes [27, 3].
     * Both modifiers are cleared afterwards.
     */
    private fun applyModifiers(text: String): ByteArray {
        var bytes = text.toByteArray()
        if (binding.keyCtrl.isChecked && text.length == 1) {
            ctrlByte(text[0])?.let { bytes = byteArrayOf(it) }
        }
        if (binding.keyAlt.isChecked) bytes = byteArrayOf(27) + bytes
        clearModifiers()
        return bytes
    }

    /**
     * Lowercase letters are folded to uppercase first, so '@' to '_' map to 0 to 31, space maps to
     * 0 and '?' to 127. For any other character, null leaves the text unchanged.
     */
    private fun ctrlByte(char: Char): Byte? {
        val upper = char.uppercaseChar()
        return when {
            upper in '@'..'_' -> (upper.code - 64).toByte()
            upper == ' ' -> 0
            upper == '?' -> 127.toByte()
            else -> null
        }
    }

    private fun clearModifiers() {
        binding.keyCtrl.isChecked = false
        binding.keyAlt.isChecked = false
        binding.keyCtrl.alpha = 0.72f
        binding.keyAlt.alpha = 0.72f
    }

    private fun sendSequence(data: ByteArray) {
        // The Alt prefix is skipped when the sequence already starts with 27, so Esc with Alt
        // sends a single 27. Ctrl has no effect on extra keys.
        val payload = if (binding.keyAlt.isChecked && data.firstOrNull() != 27.toByte()) byteArrayOf(27) + data else data
        sendInput(payload)
        clearModifiers()
        // Return focus to the composer after an extra key tap.
        binding.composerInput.requestFocus()
    }

    /**
     * Returns false when not attached, when there is no client, or when the client refuses the
     * bytes.
     */
    private fun sendInput(data: ByteArray): Boolean {
        val activeSid = sid ?: return false
        return client?.sendPtyInput(activeSid, data) == true
    }

    /**
     * Modifiers are cleared even when the paste only fills the composer. If the clip declares an
     * image type, every item with a URI is uploaded. Otherwise, or if no item has a URI, the first
     * item is turned into text and inserted at the cursor.
     */
    @Suppress("DEPRECATION")
    private fun pasteClipboard() {
        clearModifiers()
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return
        var handledImage = false
        val hasImage = clip.description.hasMimeType("image/*")
        if (hasImage) {
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index)?.uri?.let {
                    // Pasted images are uploaded instead of being typed as URIs.
                    handledImage = true
                    queueImage(it)
                }
            }
        }
        if (!handledImage) {
            val text = clip.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
            insertComposerText(text)
        }
    }

    private fun showKeyboard() {
        binding.composerInput.requestFocus()
        val input = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard without forcing it open.
        input.showSoftInput(binding.composerInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun bindComposer() {
        // Keep focus on the composer when the attach/send controls are tapped.
        binding.composerAttach.isFocusable = false
        binding.composerSend.isFocusable = false
        binding.composerAttach.setOnClickListener { imagePicker.launch("image/*") }
        binding.composerSend.setOnClickListener { submitComposer() }
        // Tapping the attachment label discards ready attachments, but only when no upload is in
        // flight.
        binding.composerAttachmentStatus.setOnClickListener {
            if (pendingUploads.isEmpty()) {
                attachmentPaths.clear()
                updateComposerState()
            }
        }
        binding.composerInput.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    text: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) = Unit

                // Refreshes the send button's enabled state after every edit.
                override fun afterTextChanged(text: Editable?) = updateComposerState()
            },
        )
        // The handler receives IME_ACTION_SEND as the action to compare against and calls
        // submitComposer.
        val editorActionHandler =
            ComposerEditorActionHandler(::submitComposer)
        binding.composerInput.setOnEditorActionListener { _, actionId, _ ->
            editorActionHandler.onEditorAction(actionId, EditorInfo.IME_ACTION_SEND)
        }
        ViewCompat.setOnReceiveContentListener(
            binding.composerInput, arrayOf("image/*"),
        ) { _, payload ->
            val split = payload.partition { it.uri != null }
            split.first?.clip?.let { clip ->
                for (index in 0 until clip.itemCount) {
                    clip.getItemAt(index)?.uri?.let { queueImage(it, split.first) }
                }
            }
            split.second
        }
        updateComposerState()
    }

    fun submitComposer() {
        // Blocked while any upload is in flight, so attachment paths cannot be sent before they
        // exist.
        if (pendingUploads.isNotEmpty()) return
        val message = ComposerPayload.build(binding.composerInput.text?.toString().orEmpty(), attachmentPaths)
        if (message.isBlank()) return
        // Modifiers apply to the whole message, then carriage return 13 is added. If the pty write
        // fails, the text and attachments are kept for a retry, and no session_message is sent.
        if (!sendInput(applyModifiers(message) + byteArrayOf(13))) {
            Toast.makeText(this, R.string.terminal_not_ready, Toast.LENGTH_SHORT).show()
            return
        }
        // The same text is also sent as a session_message control, but only after the pty write
        // succeeded.
        sessionId?.let {
            client?.sendControl(
                "t" to "session_message",
                "sessionId" to it,
                "text" to message,
                "clientPlatform" to "android",
            )
        }
        binding.composerInput.text?.clear()
        attachmentPaths.clear()
        updateComposerState()
        showKeyboard()
    }

    private fun insertComposerText(text: String) {
        if (text.isEmpty()) return
        val editable = binding.composerInput.text ?: return
        // selectionStart is -1 when the field has no selection, so it is clamped; for example, in
        // a five-character text, -1 inserts at 0.
        val start = binding.composerInput.selectionStart.coerceIn(0, editable.length)
        editable.insert(start, text)
        showKeyboard()
    }

    /**
     * The session id is captured at queue time; handleUploadResult drops results that don't match
     * the current session. Every request id stays in pendingUploads until a result or failure
     * arrives or a new connection starts, which keeps attach and send disabled.
     */
    private fun queueImage(uri: Uri, permissionLease: ContentInfoCompat? = null) {
        // Both ids are captured now; the upload goes out tagged with this session even if the
        // attachment changes during encoding.
        val uploadSessionId = sessionId
        val attachedSid = sid
        // Uploads need an attached session.
        if (uploadSessionId == null || attachedSid == null) {
            Toast.makeText(this, R.string.terminal_not_ready, Toast.LENGTH_SHORT).show()
            return
        }
        val requestId = UUID.randomUUID().toString()
        pendingUploads += requestId
        updateComposerState()
        // Encode off the main thread, then send from the UI thread.
        imageExecutor.execute {
            // runCatching turns any encoder exception into a failed upload, whose text falls back
            // to "conversion failed".
            val result = runCatching {
                NativeImageEncoder.encode(contentResolver, uri)
            }
            runOnUiThread {
                // If the client is gone or refuses the message, the request id is removed through
                // failUpload, so the composer is not left blocked.
                result.fold(
                    onSuccess = { image ->
                        val queued = client?.sendControl(
                            "t" to "session_upload",
                            "id" to requestId,
                            "sessionId" to uploadSessionId,
                            "mime" to image.mime,
                            "data" to image.data,
                        ) == true
                        if (!queued) failUpload(requestId, getString(R.string.terminal_not_ready))
                    },
                    onFailure = { error -> failUpload(requestId, error.message ?: "conversion failed") },
                )
            }
        }
    }

    private fun handleUploadResult(message: ControlMessage) {
        // Results for another session are ignored and leave their id in pendingUploads. A result
        // can add a path, show an error, or both.
        if (message.string("sessionId") != sessionId) return
        val requestId = message.string("id") ?: return
        pendingUploads -= requestId
        val path = message.string("path")
        val error = message.string("error")
        if (!path.isNullOrBlank()) attachmentPaths += path
        if (error.isNullOrBlank().not()) {
            Toast.makeText(this, getString(R.string.image_upload_failed, error), Toast.LENGTH_LONG).show()
        }
        updateComposerState()
        binding.composerInput.requestFocus()
    }

    /**
     * Frees the slot of an upload that never reached the host and reports why.
     */
    private fun failUpload(requestId: String, error: String) {
        pendingUploads -= requestId
        updateComposerState()
        Toast.makeText(this, getString(R.string.image_upload_failed, error), Toast.LENGTH_LONG).show()
    }

    /**
     * The in-flight count takes precedence over the ready count; for example, 2 uploading and 1
     * ready shows the uploading text for 2. Send needs an attachment, no uploads, and either text
     * or ready attachments.
     */
    private fun updateComposerState() {
        val uploading = pendingUploads.size
        val ready = attachmentPaths.size
        binding.composerAttachmentStatus.visibility =
            if (uploading > 0 || ready > 0) View.VISIBLE else View.GONE
        binding.composerAttachmentStatus.text = when {
            uploading > 0 -> getString(R.string.composer_uploading, uploading)
            ready > 0 -> getString(R.string.composer_attachments, ready)
            else -> ""
        }
        binding.composerAttach.isEnabled = sid != null && uploading == 0
        binding.composerSend.isEnabled = sid != null && uploading == 0 &&
            (!binding.composerInput.text.isNullOrBlank() || ready > 0)
    }

    /**
     * Replies only when the request carries an id to answer.
     */
    private fun rejectToolRequest(message: ControlMessage) {
        val id = message.string("id") ?: return
        client?.sendControl(
            "t" to "tool_response",
            "id" to id,
            "ok" to false,
            "error" to "The Android viewer does not expose peer tools",
        )
    }

    /**
     * Saved-state keys differ from the intent extra keys; only session, host, herdr and
     * presentation survive recreation.
     */
    companion object {
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_DISPLAY_NAME = "display_name"
        private const val EXTRA_IS_HERDR = "is_herdr"
        private const val EXTRA_AGENT = "agent"
        private const val EXTRA_HOST_ID = "host_id"
        private const val STATE_SESSION_ID = "state_session_id"
        private const val STATE_HOST_ID = "state_host_id"
        private const val STATE_IS_HERDR = "state_is_herdr"
        private const val STATE_MOBILE_PRESENTATION = "state_mobile_presentation"
        private const val STATUS_HIDE_DELAY_MS = 1_200L
        private const val DELETE_FINISH_DELAY_MS = 250L
        private const val RECONNECT_DELAY_MS = 3_000L

        fun attachIntent(
            context: android.content.Context,
            sessionId: String,
            displayName: String,
            isHerdr: Boolean,
            hostId: String? = null,
        ): Intent =
            Intent(context, TerminalActivity::class.java)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_DISPLAY_NAME, displayName)
                .putExtra(EXTRA_IS_HERDR, isHerdr)
                .putExtra(EXTRA_HOST_ID, hostId)
                .also {
                    if (!hostId.isNullOrBlank()) {
                        it.data =
                            android.net.Uri.Builder().scheme("norrovel").authority("conversation")
                                .appendPath(hostId).appendPath(sessionId).build()
                    }
                }


        /**
         * No session id is set, so onReady sends session_create for this agent; "shell" is shown
         * as "Shell", and any other agent under its own name.
         */
        fun createIntent(
            context: android.content.Context,
            agent: String,
        ): Intent =
            Intent(context, TerminalActivity::class.java)
                .putExtra(EXTRA_AGENT, agent)
                .putExtra(EXTRA_DISPLAY_NAME, if (agent == "shell") "Shell" else agent)
    }
}
