/*
 * Shows the session list for the selected paired host and keeps one client connection to it open
 * while the activity is started. onStart calls connectNow to build a NorrovelClient; its callbacks
 * (connection state, ready, control messages) are routed through runOnUiThread and update the
 * list, the host chips and the stored settings. A main-looper Handler runs a periodic session
 * refresh while connected and a delayed reconnect after retryable failures. Both are cancelled on
 * stop and on every new connection attempt. Host chips mirror the profiles in SettingsStore, and
 * long-press actions write to the store before the chips are re-rendered.
 */
package com.norrovel.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.brain.BrainActivity
import com.norrovel.android.chat.AgentChatActivity
import com.norrovel.android.chat.SessionUiSettings
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityMainBinding
import com.norrovel.android.databinding.DialogRenameHostBinding
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.notifications.AgentMonitorService
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.HostNetworkPolicy
import com.norrovel.android.protocol.SessionInfo
import com.norrovel.android.ui.ScrollActionBehavior
import com.norrovel.android.ui.SessionAdapter
import com.norrovel.android.ui.applyWindowInsets
import com.norrovel.android.watch.WatchGatewayService
import java.util.Locale
import java.util.UUID

class MainActivity : AppCompatActivity(), NorrovelClient.Listener {
    /**
     * Records which profile an outstanding network policy request targets and whether it was a set
     * rather than a get. It is kept in networkPolicyRequests under the request id so the later
     * result can be matched.
     */
    private data class NetworkPolicyRequest(
        val profileKey: String,
        val isUpdate: Boolean,
    )

    /**
     * A policy the user picked that still has to reach the host. onReady sends it instead of a
     * plain get when the newly ready profile matches, and a confirmed update result clears it.
     */
    private data class PendingNetworkPolicy(
        val profileKey: String,
        val policy: HostNetworkPolicy,
    )

    /**
     * Entries of the host long-press menu. showHostActions maps a tapped index back to the entry
     * through the same list it built the labels from.
     */
    private enum class HostAction(@StringRes val label: Int) {
        RENAME(R.string.rename_host),
        NETWORK(R.string.network_policy_action),
        DISCONNECT(R.string.disconnect),
        RECONNECT(R.string.reconnect),
        UNPAIR(R.string.unpair_host),
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var adapter: SessionAdapter
    /**
     * All delayed work runs on the main looper, the same thread that the runOnUiThread callbacks
     * use.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null while stopped, while paused, or before the first connectNow. Each reconnect replaces it
     * with a new client rather than reusing the old one.
     */
    private var client: NorrovelClient? = null
    /**
     * True only between a Connected state and the next failure or teardown. It gates the refresh
     * loop, the new-session menu, immediate policy sends and the delayed session_list sent after a
     * kill.
     */
    private var connected = false
    private var started = false
    /**
     * Set once a session list arrives for the current target. While it is false, connectNow shows
     * the spinner and showFailure replaces the list with the error state.
     */
    private var loaded = false
    private var sessions: List<SessionInfo> = emptyList()
    private var agentNames: List<String> = emptyList()
    /**
     * One reusable chip per profile key, kept across renders so chip ids and checked state
     * persist.
     */
    private val hostChipViews = LinkedHashMap<String, Chip>()
    private val networkPolicyRequests = mutableMapOf<String, NetworkPolicyRequest>()
    private var pendingNetworkPolicy: PendingNetworkPolicy? = null

    /**
     * Re-reads the settings when it runs, so a host paused after the reconnect was scheduled is
     * not reconnected.
     */
    private val reconnect = Runnable {
        if (started && SettingsStore.load(this).connectionEnabled) connectNow()
    }

    /**
     * Self-rescheduling poll: each run sends session_list and posts itself again after
     * SESSION_REFRESH_MS. It stops on its own once the activity is stopped or the connection
     * drops.
     */
    private val sessionRefresh = object : Runnable {
        override fun run() {
            if (started && connected) {
                client?.sendControl("t" to "session_list")
                handler.postDelayed(this, SESSION_REFRESH_MS)
            }
        }
    }

    /**
     * On grant, the monitor service starts only if the active host's connection is still enabled
     * at that moment.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && SettingsStore.load(this).connectionEnabled) AgentMonitorService.start(this)
    }

    /**
     * Re-applies the freshly loaded settings only when the settings screen returns RESULT_OK.
     */
    private val connectionSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            applyConnectionSettings(SettingsStore.load(this), R.string.settings_saved)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before applyDebugIntent runs, so a profile written by the debug intent does not
        // count as pre-existing settings.
        val hadSettings = SettingsStore.isConfigured(this)
        val debugConfigured = SettingsStore.applyDebugIntent(this, intent)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets(binding.root)

        adapter = SessionAdapter(::openSession, ::confirmKill)
        binding.sessionList.layoutManager = LinearLayoutManager(this)
        binding.sessionList.adapter = adapter
        binding.sessionList.addOnScrollListener(ScrollActionBehavior(binding.newSession))
        // With change animations off, rows are not cross-faded each time the periodic refresh
        // resubmits changed session items.
        binding.sessionList.itemAnimator.let { animator ->
            if (animator is SimpleItemAnimator) {
                animator.supportsChangeAnimations = false
            }
        }

        binding.newSession.setOnClickListener { showNewSessionDialog() }
        binding.retryButton.setOnClickListener { connectNow() }
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // The global screen needs an enabled connection. Otherwise a snackbar names the
                // paused host.
                R.id.action_global -> {
                    val settings = SettingsStore.load(this)
                    if (settings.connectionEnabled) startActivity(BrainActivity.globalIntent(this))
                    else Snackbar.make(
                        binding.root,
                        getString(R.string.connection_paused_detail, settings.displayName),
                        Snackbar.LENGTH_LONG,
                    ).show()
                    true
                }
                R.id.action_settings -> {
                    showConnectionSettings()
                    true
                }
                else -> false
            }
        }

        // Opens the settings screen only when neither stored nor debug-intent settings exist.
        // Posting defers the launch until after onCreate returns.
        if (!hadSettings && !debugConfigured) {
            binding.root.post { showConnectionSettings() }
        }
        // Chips are drawn from stored profiles before any connection exists.
        renderHosts(SettingsStore.load(this).profileKey)
        enableCompletionNotifications()
    }

    override fun onStart() {
        super.onStart()
        // Set before connectNow because reconnect, sessionRefresh and the retry in showFailure all
        // check started.
        started = true
        connectNow()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        // Clearing started first makes a runnable that is already queued skip its work, and no
        // client is left connected in the background.
        started = false
        handler.removeCallbacks(reconnect)
        handler.removeCallbacks(sessionRefresh)
        client?.disconnect()
        client = null
        connected = false
        super.onStop()
    }

    /**
     * Only the Connected state enables the new-session button, through showConnectionState.
     * Disconnected always schedules a retry. Failed retries unless its message contains one of the
     * keywords in shouldRetry.
     */
    override fun onConnectionState(state: ConnectionState) = runOnUiThread {
        when (state) {
            ConnectionState.Connecting -> showConnectionState(
                R.string.connecting,
                R.drawable.status_dot_idle,
            )
            ConnectionState.Authenticating -> showConnectionState(
                R.string.authenticating,
                R.drawable.status_dot_idle,
            )
            ConnectionState.Connected -> {
                connected = true
                showConnectionState(R.string.connected, R.drawable.status_dot_active)
            }
            ConnectionState.Disconnected -> {
                connected = false
                showFailure(getString(R.string.disconnected), retry = true)
            }
            is ConnectionState.Failed -> {
                connected = false
                showFailure(state.message, retry = shouldRetry(state.message))
            }
        }
    }

    /**
     * Asks for the session list and agents, then handles the network policy. sendNetworkPolicySet
     * returns Unit, which is non-null, so when a pending policy matches the active profile the
     * elvis branch is skipped and no get is sent. Otherwise the current policy is queried.
     */
    override fun onReady(client: NorrovelClient) = runOnUiThread {
        client.sendControl("t" to "session_list")
        client.sendControl("t" to "agents")
        val active = SettingsStore.load(this)
        pendingNetworkPolicy
            ?.takeIf { it.profileKey == active.profileKey }
            ?.let { sendNetworkPolicySet(client, it) }
            ?: requestNetworkPolicy(client, active.profileKey)
        // Removing before posting keeps a single refresh loop even if onReady fires more than
        // once.
        handler.removeCallbacks(sessionRefresh)
        handler.postDelayed(sessionRefresh, SESSION_REFRESH_MS)
    }

    override fun onControl(message: ControlMessage) = runOnUiThread {
        when (message.type) {
            "session_list_result" -> {
                loaded = true
                // Active sessions come first, then newer createdAt values first within each group.
                sessions = message.sessions().sortedWith(
                    compareByDescending<SessionInfo> { it.isActive }
                        .thenByDescending { it.createdAt },
                )
                adapter.submitList(sessions)
                renderSessions()
            }
            "agents_result" -> agentNames = message.stringList("names").distinct().sorted()
            "host_list_result" -> {
                val previous = SettingsStore.load(this)
                val hosts = message.hosts()
                // Falls back to the previously stored host id when the message names no selection.
                val selectedHostId = message.string("selectedHostId") ?: previous.hostId
                SettingsStore.mergeDiscoveredHosts(
                    this,
                    previous,
                    hosts.map { it.hostId to it.name },
                    selectedHostId,
                )
                val selected = SettingsStore.load(this)
                WatchGatewayService.sync(this)
                // The monitor service is told to switch only when the selection moved to a
                // different, non-blank host id and notifications are permitted.
                if (selected.hostId.isNotBlank() &&
                    selected.hostId != previous.hostId &&
                    notificationsAllowed()
                ) {
                    AgentMonitorService.switchHost(this)
                }
                renderHosts(selected.profileKey)
            }
            "network_policy_result" -> handleNetworkPolicyResult(message)
            "error" -> showFailure(
                message.string("message") ?: "Host rejected the request",
                retry = false,
            )
            "tool_request" -> rejectToolRequest(message)
        }
    }

    /**
     * Raw terminal output has no use on this screen.
     */
    override fun onPtyOutput(sid: Int, data: ByteArray) = Unit

    /**
     * Tears down the timers, the client and any outstanding policy request ids first, so repeated
     * calls never leave two clients. Results for cleared ids are then ignored. The method returns
     * early for a paused host or invalid settings and only otherwise creates and connects a new
     * client.
     */
    private fun connectNow() {
        handler.removeCallbacks(reconnect)
        handler.removeCallbacks(sessionRefresh)
        networkPolicyRequests.clear()
        client?.disconnect()
        client = null
        connected = false

        val settings = SettingsStore.load(this)
        if (!settings.connectionEnabled) {
            showPausedConnection(settings)
            return
        }
        // The spinner appears only before the first list arrives, so reconnects keep the last list
        // on screen.
        if (!loaded) binding.progress.visibility = View.VISIBLE
        // A validation error is shown without a retry. showFailure also hides the spinner that was
        // just shown.
        settings.validationError()?.let { message ->
            showFailure(message, retry = false)
            return
        }
        client = NorrovelClient(settings, this).also { it.connect() }
    }

    /**
     * The total count selects the plural form and is passed with the active count as format
     * arguments. For example, 3 sessions with 1 active gives quantity 3 and arguments (3, 1).
     */
    private fun renderSessions() {
        binding.progress.visibility = View.GONE
        val active = sessions.count { it.isActive }
        binding.sessionCount.text = resources.getQuantityString(
            R.plurals.session_count,
            sessions.size,
            sessions.size,
            active,
        )
        binding.emptyState.isVisible = sessions.isEmpty()
        binding.sessionList.isVisible = sessions.isNotEmpty()
        // No retry button here, because an empty result arrived over a working connection.
        if (sessions.isEmpty()) {
            binding.emptyTitle.setText(R.string.no_sessions)
            binding.emptyDetail.setText(R.string.no_sessions_detail)
            binding.retryButton.visibility = View.GONE
        }
    }

    /**
     * Reconciles the chip views with the stored profiles in three passes. It drops chips of
     * removed profiles, rebinds each profile's chip and moves it to that profile's index, then
     * checks the active chip only if its profile is enabled. Example: with profiles [A, B] and
     * chips [B, A], A is found at index 1, removed and re-added at 0, giving [A, B]. B is then
     * already at 1 and stays.
     */
    private fun renderHosts(selectedProfileKey: String) {
        val profiles = SettingsStore.profiles(this)
        binding.hostScroller.isVisible = profiles.isNotEmpty()

        val profileKeys = profiles.mapTo(LinkedHashSet()) { it.profileKey }
        // filterNot copies the keys into a new list, so removing from the map inside forEach does
        // not touch the collection being iterated.
        hostChipViews.keys.filterNot(profileKeys::contains).forEach { staleKey ->
            val chip = hostChipViews.remove(staleKey)
            binding.hostChips.removeView(chip)
        }

        profiles.forEachIndexed { index, profile ->
            val chip = hostChipViews.getOrPut(profile.profileKey) {
                createHostChip()
            }
            bindHostChip(chip, profile)
            val currentIndex = binding.hostChips.indexOfChild(chip)
            if (currentIndex != index) {
                if (currentIndex >= 0) binding.hostChips.removeView(chip)
                binding.hostChips.addView(chip, index)
            }
        }

        val activeProfile = profiles.firstOrNull { it.profileKey == selectedProfileKey }
        val activeChip = hostChipViews[selectedProfileKey]
        // A paused or missing active profile leaves no chip checked.
        if ((activeProfile?.connectionEnabled == true) && activeChip != null) {
            if (binding.hostChips.checkedChipId != activeChip.id) {
                binding.hostChips.check(activeChip.id)
            }
        } else {
            binding.hostChips.clearCheck()
        }
    }

    private fun createHostChip(): Chip {
        // ColorStateList uses the first state set that matches, so the checked entry must come
        // before the empty catch-all set.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(),
        )
        val backgrounds = intArrayOf(
            ContextCompat.getColor(this, R.color.surface_variant),
            ContextCompat.getColor(this, R.color.paper),
        )
        val textColors = intArrayOf(
            ContextCompat.getColor(this, R.color.ink),
            ContextCompat.getColor(this, R.color.ink_muted),
        )
        return Chip(this).apply {
            // A unique generated id lets checkedChipId and check address this chip in the group.
            id = View.generateViewId()
            isCheckable = true
            isCheckedIconVisible = false
            chipMinHeight = dp(28).toFloat()
            minHeight = dp(28)
            // Turns off the extra touch-target padding so the chip keeps its 28 dp height.
            setEnsureMinTouchTargetSize(false)
            textSize = 11f
            // The stroke width of one density unit draws a 1 dp outline.
            chipStrokeWidth = resources.displayMetrics.density
            chipStrokeColor = ColorStateList(
                states,
                textColors,
            )
            chipBackgroundColor = ColorStateList(states, backgrounds)
            setTextColor(ColorStateList(states, textColors))
            rippleColor = ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
        }
    }

    /**
     * Listeners capture this profile snapshot and are replaced on every render, so they always see
     * the latest stored values. Paused profiles are dimmed to DISCONNECTED_TAB_ALPHA and made
     * uncheckable. The content description joins the name, the host id (or the relay URL when the
     * host id is blank), a paused note when paused, and the policy label.
     */
    private fun bindHostChip(chip: Chip, profile: ConnectionSettings) {
        chip.text = profile.displayName
        chip.alpha = if (profile.connectionEnabled) 1f else DISCONNECTED_TAB_ALPHA
        chip.isCheckable = profile.connectionEnabled
        if (!profile.connectionEnabled) chip.isChecked = false
        chip.contentDescription = buildString {
            append(profile.displayName)
            append(" (${profile.hostId.ifBlank { profile.relayUrl }})")
            if (!profile.connectionEnabled) append(", ${getString(R.string.connection_paused)}")
            append(", ${getString(networkPolicyLabel(profile.networkPolicy))}")
        }
        // A tap switches only to a different, enabled host. Tapping the active chip does nothing.
        chip.setOnClickListener {
            if (profile.connectionEnabled &&
                profile.profileKey != SettingsStore.load(this).profileKey
            ) {
                switchHost(profile)
            }
        }
        chip.setOnLongClickListener {
            showHostActions(profile)
            true
        }
    }

    /**
     * Persists the selection, empties the list and re-renders the chips, then syncs the watch
     * gateway and the monitor service. It reconnects only when the selection changed or when
     * forced, as a policy change on the current host does.
     */
    private fun switchHost(profile: ConnectionSettings, forceReconnect: Boolean = false) {
        if (!profile.connectionEnabled) return
        val previousProfileKey = SettingsStore.load(this).profileKey
        if (profile.profileKey != previousProfileKey) {
            SettingsStore.select(this, profile.profileKey)
        }
        sessions = emptyList()
        loaded = false
        adapter.submitList(emptyList())
        renderSessions()
        renderHosts(profile.profileKey)
        WatchGatewayService.sync(this)
        if (notificationsAllowed()) AgentMonitorService.switchHost(this)
        if (forceReconnect || profile.profileKey != previousProfileKey) connectNow()
    }

    private fun showHostActions(profile: ConnectionSettings) {
        // DISCONNECT is offered only for enabled hosts. The other actions always appear.
        val actions = buildList {
            add(HostAction.RENAME)
            add(HostAction.NETWORK)
            if (profile.connectionEnabled) add(HostAction.DISCONNECT)
            add(HostAction.RECONNECT)
            add(HostAction.UNPAIR)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(profile.displayName)
            .setItems(actions.map { action -> getString(action.label) }.toTypedArray()) { _, index ->
                when (actions[index]) {
                    HostAction.RENAME -> showRenameHost(profile)
                    HostAction.NETWORK -> showNetworkPolicy(profile)
                    HostAction.DISCONNECT -> disconnectHost(profile)
                    HostAction.RECONNECT -> reconnectHost(profile)
                    HostAction.UNPAIR -> confirmUnpair(profile)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Labels follow the order of HostNetworkPolicy.entries, so the chosen index maps straight back
     * to a policy. The current policy is preselected. Picking an item dismisses the dialog and
     * applies the policy with no further confirmation.
     */
    private fun showNetworkPolicy(profile: ConnectionSettings) {
        val policies = HostNetworkPolicy.entries
        val labels = policies.map { policy ->
            when (policy) {
                HostNetworkPolicy.SYSTEM -> getString(R.string.network_policy_system_detail)
                HostNetworkPolicy.DIRECT -> getString(R.string.network_policy_direct_detail)
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.network_policy_title, profile.displayName))
            .setSingleChoiceItems(labels.toTypedArray(), policies.indexOf(profile.networkPolicy)) { dialog, index ->
                dialog.dismiss()
                applyNetworkPolicy(profile, policies[index])
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * A paused host is re-enabled first. If that call returns null, the original profile is used
     * instead. The policy is stored locally and kept as pending. It is sent at once only when this
     * profile is active and connected. Otherwise a forced switchHost reconnects, and onReady sends
     * the pending policy. Nothing happens if storing the policy returns null.
     */
    private fun applyNetworkPolicy(profile: ConnectionSettings, policy: HostNetworkPolicy) {
        val enabledProfile = if (profile.connectionEnabled) {
            profile
        } else {
            SettingsStore.setConnectionEnabled(this, profile.profileKey, true) ?: profile
        }
        val updated = SettingsStore.setNetworkPolicy(this, enabledProfile.profileKey, policy)
            ?: return
        val pending = PendingNetworkPolicy(updated.profileKey, policy)
        pendingNetworkPolicy = pending
        renderHosts(SettingsStore.load(this).profileKey)
        val active = SettingsStore.load(this)
        if (active.profileKey == updated.profileKey && connected) {
            client?.let { sendNetworkPolicySet(it, pending) }
        } else {
            switchHost(updated, forceReconnect = true)
        }
    }

    /**
     * The id is registered before sending so a quick reply can find it. It is removed again if
     * sendControl reports a failed send.
     */
    private fun requestNetworkPolicy(client: NorrovelClient, profileKey: String) {
        val requestId = UUID.randomUUID().toString()
        networkPolicyRequests[requestId] = NetworkPolicyRequest(profileKey, isUpdate = false)
        if (!client.sendControl("t" to "network_policy_get", "requestId" to requestId)) {
            networkPolicyRequests.remove(requestId)
        }
    }

    /**
     * Same bookkeeping as requestNetworkPolicy, but flagged as an update and carrying the policy's
     * wire name.
     */
    private fun sendNetworkPolicySet(
        client: NorrovelClient,
        pending: PendingNetworkPolicy,
    ) {
        val requestId = UUID.randomUUID().toString()
        networkPolicyRequests[requestId] = NetworkPolicyRequest(pending.profileKey, isUpdate = true)
        val sent = client.sendControl(
            "t" to "network_policy_set",
            "requestId" to requestId,
            "policy" to pending.policy.wireName,
        )
        if (!sent) networkPolicyRequests.remove(requestId)
    }

    /**
     * Ignores unknown or stale request ids and results that cannot be parsed. The policy reported
     * by the host overwrites the stored one. previous is read before that write, so the comparison
     * below uses the old value.
     */
    private fun handleNetworkPolicyResult(message: ControlMessage) {
        val requestId = message.string("requestId") ?: return
        val request = networkPolicyRequests.remove(requestId) ?: return
        val result = message.hostNetworkPolicy() ?: return
        val previous = SettingsStore.profiles(this)
            .firstOrNull { it.profileKey == request.profileKey }
        SettingsStore.setNetworkPolicy(this, request.profileKey, result.policy)
        renderHosts(SettingsStore.load(this).profileKey)
        if (request.isUpdate) {
            pendingNetworkPolicy = null
            // DIRECT gets its own confirmation. Otherwise the text depends on whether the host
            // reported a proxy.
            val messageRes = when {
                result.policy == HostNetworkPolicy.DIRECT ->
                    R.string.network_policy_direct_confirmed
                result.proxyDetected -> R.string.network_policy_proxy_confirmed
                else -> R.string.network_policy_system_confirmed
            }
            Snackbar.make(binding.root, getString(messageRes), Snackbar.LENGTH_LONG).show()
        }
        // Reconnects after NETWORK_POLICY_RECONNECT_DELAY_MS if the stored policy differs from the
        // result or the host reports a change, and only while that profile is still active.
        // Example: stored SYSTEM, result DIRECT, changed false, so a reconnect is scheduled.
        if ((previous?.networkPolicy != result.policy || result.changed) &&
            SettingsStore.load(this).profileKey == request.profileKey
        ) {
            handler.postDelayed({
                // Checks started when it runs, because onStop does not remove this anonymous
                // callback.
                if (started) connectNow()
            }, NETWORK_POLICY_RECONNECT_DELAY_MS)
        }
    }

    private fun networkPolicyLabel(policy: HostNetworkPolicy): Int = when (policy) {
        HostNetworkPolicy.SYSTEM -> R.string.network_policy_system
        HostNetworkPolicy.DIRECT -> R.string.network_policy_direct
    }

    /**
     * The neutral button passes an empty alias. The save button passes the field text, or an empty
     * string if the text is null.
     */
    private fun showRenameHost(profile: ConnectionSettings) {
        val dialogBinding = DialogRenameHostBinding.inflate(layoutInflater)
        dialogBinding.hostAlias.setText(profile.displayName)
        dialogBinding.hostAlias.selectAll()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.rename_host)
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.use_reported_name) { _, _ ->
                renameHost(profile, "")
            }
            .setPositiveButton(R.string.save) { _, _ ->
                renameHost(profile, dialogBinding.hostAlias.text?.toString().orEmpty())
            }
            .show()
    }

    /**
     * The snackbar shows the display name returned by the store, not the raw alias.
     */
    private fun renameHost(profile: ConnectionSettings, alias: String) {
        val renamed = SettingsStore.rename(this, profile.profileKey, alias) ?: return
        renderHosts(SettingsStore.load(this).profileKey)
        Snackbar.make(
            binding.root,
            getString(R.string.host_renamed, renamed.displayName),
            Snackbar.LENGTH_SHORT,
        ).show()
    }

    /**
     * For a host that is not active, only the chips and the watch gateway are updated. For the
     * active host, the timers are cancelled, the client is dropped, session and agent state are
     * cleared, the monitor is stopped and the paused state is shown.
     */
    private fun disconnectHost(profile: ConnectionSettings) {
        val wasActive = profile.profileKey == SettingsStore.load(this).profileKey
        val disconnected = SettingsStore.setConnectionEnabled(this, profile.profileKey, false)
            ?: return
        renderHosts(SettingsStore.load(this).profileKey)
        WatchGatewayService.sync(this)
        if (!wasActive) return

        handler.removeCallbacks(reconnect)
        handler.removeCallbacks(sessionRefresh)
        client?.disconnect()
        client = null
        connected = false
        loaded = false
        sessions = emptyList()
        agentNames = emptyList()
        adapter.submitList(emptyList())
        AgentMonitorService.stop(this)
        showPausedConnection(disconnected)
        Snackbar.make(
            binding.root,
            getString(R.string.host_disconnected, disconnected.displayName),
            Snackbar.LENGTH_LONG,
        ).show()
    }

    /**
     * Re-enables and selects the host. It connects right away only when started. Otherwise the
     * next onStart connects.
     */
    private fun reconnectHost(profile: ConnectionSettings) {
        val enabled = SettingsStore.setConnectionEnabled(this, profile.profileKey, true) ?: return
        SettingsStore.select(this, enabled.profileKey)
        renderHosts(enabled.profileKey)
        WatchGatewayService.sync(this)
        loaded = false
        sessions = emptyList()
        adapter.submitList(emptyList())
        if (notificationsAllowed()) AgentMonitorService.switchHost(this)
        if (started) connectNow()
    }

    /**
     * removedActive is taken before remove, since removal can change the stored selection. When
     * remove returns null, no host is selected: the monitor stops and the settings screen opens.
     * The empty key passed to renderHosts matches no chip, so the check is cleared.
     */
    private fun confirmUnpair(profile: ConnectionSettings) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.unpair_host)
            .setMessage(getString(R.string.unpair_host_message, profile.displayName))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.unpair) { _, _ ->
                val removedActive = profile.profileKey == SettingsStore.load(this).profileKey
                val selected = SettingsStore.remove(this, profile.profileKey)
                renderHosts(selected?.profileKey.orEmpty())
                WatchGatewayService.sync(this)
                if (removedActive) {
                    sessions = emptyList()
                    loaded = false
                    adapter.submitList(emptyList())
                    renderSessions()
                    client?.disconnect()
                    client = null
                    connected = false
                    if (selected != null) {
                        AgentMonitorService.switchHost(this)
                        connectNow()
                    } else {
                        AgentMonitorService.stop(this)
                        showConnectionSettings()
                    }
                }
            }
            .show()
    }

    /**
     * Channels are created even for a paused host. The permission is requested only when
     * notificationsAllowed is false, which happens only on API 33 and later.
     */
    private fun enableCompletionNotifications() {
        AgentMonitorService.createChannels(this)
        if (!SettingsStore.load(this).connectionEnabled) return
        if (notificationsAllowed()) {
            AgentMonitorService.start(this)
        } else {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun notificationsAllowed(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Truncates toward zero. For example, 28 dp at density 2.625 gives 73.5, which becomes 73 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun showConnectionState(labelRes: Int, dotRes: Int) {
        binding.connectionStatus.setText(labelRes)
        binding.connectionStatus.setTextColor(ContextCompat.getColor(this, R.color.ink_muted))
        binding.connectionDot.setBackgroundResource(dotRes)
        // Only the Connected label enables the new-session button.
        binding.newSession.isEnabled = labelRes == R.string.connected
    }

    private fun showPausedConnection(profile: ConnectionSettings) {
        binding.progress.visibility = View.GONE
        binding.connectionStatus.setText(R.string.connection_paused)
        binding.connectionStatus.setTextColor(ContextCompat.getColor(this, R.color.ink_muted))
        binding.connectionDot.setBackgroundResource(R.drawable.status_dot_idle)
        binding.emptyState.visibility = View.VISIBLE
        binding.sessionList.visibility = View.GONE
        binding.emptyTitle.setText(R.string.connection_paused)
        binding.emptyDetail.text = getString(R.string.connection_paused_detail, profile.displayName)
        binding.retryButton.visibility = View.GONE
        binding.newSession.isEnabled = false
    }

    /**
     * Stops the refresh loop, shows the message in red, and replaces the list with the error state
     * only when nothing has loaded or the list is empty, so a known list stays visible. A retry
     * removes any reconnect already scheduled, then posts one after RECONNECT_DELAY_MS and shows
     * the reconnecting label instead of the message.
     */
    private fun showFailure(message: String, retry: Boolean) {
        handler.removeCallbacks(sessionRefresh)
        binding.newSession.isEnabled = false
        binding.progress.visibility = View.GONE
        binding.connectionStatus.text = message
        binding.connectionStatus.setTextColor(ContextCompat.getColor(this, R.color.red))
        binding.connectionDot.setBackgroundResource(R.drawable.status_dot_error)
        if (!loaded || sessions.isEmpty()) {
            binding.emptyState.visibility = View.VISIBLE
            binding.sessionList.visibility = View.GONE
            binding.emptyTitle.setText(R.string.disconnected)
            binding.emptyDetail.text = message
            binding.retryButton.visibility = View.VISIBLE
        }
        if (retry && started) {
            binding.connectionStatus.setText(R.string.reconnecting)
            handler.removeCallbacks(reconnect)
            handler.postDelayed(reconnect, RECONNECT_DELAY_MS)
        }
    }

    /**
     * Case-insensitive substring test. For example, "Invalid token" contains "invalid", so no
     * retry. "Connection reset" matches no keyword, so it retries.
     */
    private fun shouldRetry(message: String): Boolean {
        val lower = message.lowercase()
        val fatal = listOf(
            "password",
            "fingerprint",
            "authentication",
            "host not found",
            "multiple hosts",
            "invalid",
        )
        return fatal.none { it in lower }
    }

    /**
     * "shell" is always the first choice and is removed from the agent list by exact match. Each
     * item id is its index into choices, which the click handler uses. Labels and icons come from
     * the lowercased name, and icons use substring matches so variants of a known agent name share
     * its icon.
     */
    private fun showNewSessionDialog() {
        if (!connected) {
            Snackbar.make(binding.root, R.string.disconnected, Snackbar.LENGTH_LONG)
                .setAction(R.string.connection_settings) { showConnectionSettings() }
                .show()
            return
        }
        val choices = listOf("shell") + agentNames.filterNot { it == "shell" }
        PopupMenu(this, binding.newSession).apply {
            setForceShowIcon(true)
            choices.forEachIndexed { index, agent ->
                val normalizedAgent = agent.lowercase(Locale.ROOT)
                val label = when (normalizedAgent) {
                    "shell" -> getString(R.string.shell)
                    "claude-code", "claude", "cc" -> "Claude Code"
                    "codex" -> "Codex"
                    else -> agent
                }
                val icon = when {
                    normalizedAgent == "cc" || normalizedAgent.contains("claude") ->
                        R.drawable.ic_agent_claude
                    normalizedAgent.contains("codex") -> R.drawable.ic_agent_codex
                    else -> R.drawable.ic_agent_shell
                }
                menu.add(Menu.NONE, index, index, label).setIcon(icon)
            }
            setOnMenuItemClickListener { item ->
                openNewSession(choices[item.itemId])
                true
            }
            show()
        }
    }

    /**
     * The intent is always built for the terminal. Its target class is swapped to the chat screen
     * when the session's UI setting says so, keeping the same extras.
     */
    private fun openSession(session: SessionInfo) {
        val intent = TerminalActivity.attachIntent(
            this,
            session.sessionId,
            session.displayName,
            session.isHerdr,
            SettingsStore.load(this).hostId,
        )
        // The chat reads the same extras; the session's UI choice (AUTO: chat for herdr) decides.
        if (SessionUiSettings.startsInChat(this, session.sessionId, session.isHerdr)) {
            intent.setClass(this, AgentChatActivity::class.java)
        }
        startActivity(intent)
    }

    private fun openNewSession(agent: String) {
        startActivity(TerminalActivity.createIntent(this, agent))
    }

    /**
     * The row is removed at once, then the list is re-queried after 500 ms to reconcile with the
     * host. With no client, no kill is sent, but the row still disappears until the next list
     * arrives.
     */
    private fun confirmKill(session: SessionInfo) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.kill_session)
            .setMessage(getString(R.string.kill_session_message, session.command))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.kill) { _, _ ->
                client?.sendControl("t" to "kill", "sessionId" to session.sessionId)
                sessions = sessions.filterNot { it.sessionId == session.sessionId }
                adapter.submitList(sessions)
                renderSessions()
                handler.postDelayed({
                    if (connected) client?.sendControl("t" to "session_list")
                }, 500)
            }
            .show()
    }

    private fun showConnectionSettings() {
        connectionSettings.launch(Intent(this, ConnectionSettingsActivity::class.java))
    }

    /**
     * Saves the settings, clears the session state and re-renders the chips, then reconnects only
     * while started.
     */
    private fun applyConnectionSettings(settings: ConnectionSettings, messageRes: Int) {
        SettingsStore.save(this, settings)
        WatchGatewayService.sync(this)
        loaded = false
        sessions = emptyList()
        adapter.submitList(emptyList())
        renderHosts(SettingsStore.load(this).profileKey)
        if (notificationsAllowed()) AgentMonitorService.switchHost(this)
        Snackbar.make(binding.root, messageRes, Snackbar.LENGTH_SHORT).show()
        if (started) connectNow()
    }

    /**
     * Replies under the request's own id with ok set to false. A request without an id is ignored.
     */
    private fun rejectToolRequest(message: ControlMessage) {
        val requestId = message.string("id") ?: return
        client?.sendControl(
            "t" to "tool_response",
            "id" to requestId,
            "ok" to false,
            "error" to "The Android viewer does not expose peer tools",
        )
    }

    private companion object {
        /**
         * All delays are in milliseconds.
         */
        const val SESSION_REFRESH_MS = 2_500L
        const val RECONNECT_DELAY_MS = 3_000L
        const val NETWORK_POLICY_RECONNECT_DELAY_MS = 4_500L
        const val DISCONNECTED_TAB_ALPHA = 0.38f
    }
}
