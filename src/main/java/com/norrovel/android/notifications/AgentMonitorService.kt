/*
 * Runs as a foreground service that keeps one background connection to the selected host and turns
 * what the host reports into phone notifications, watch state and peer tool answers. onCreate
 * builds the watch voice and action controllers and the local watch bridge, creates the
 * notification channels, goes foreground and connects. NorrovelClient then calls back: onReady
 * registers the phone as a peer and asks for sessions, and onControl sends each session list
 * through the completion and state trackers, the bridge store and the watch work selector. When
 * the connection drops or fails, a reconnect is retried on the main-looper handler. Tool requests
 * from the host run on one worker thread. The companion posts the notifications, and their snooze
 * buttons come back into onStartCommand.
 */
package com.norrovel.android.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.brain.BrainActivity
import com.norrovel.android.brain.VoiceAppVisibility
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.peer.AndroidPeerIdentity
import com.norrovel.android.peer.PeerApkInstaller
import com.norrovel.android.peer.PeerArtifactStore
import com.norrovel.android.peer.PeerInstallState
import com.norrovel.android.peer.PeerToolResult
import com.norrovel.android.peer.PhoneActionCoordinator
import com.norrovel.android.peer.PhoneActionOutbox
import com.norrovel.android.peer.PhoneActionResult
import com.norrovel.android.peer.PhoneSelectedAssetStore
import com.norrovel.android.peer.toWireValue
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.SessionInfo
import com.norrovel.android.watch.VoiceUnavailableException
import com.norrovel.android.watch.WatchGatewayService
import com.norrovel.android.watch.WatchNotificationPayload
import com.norrovel.android.watch.WatchWorkSnapshot
import com.norrovel.android.watch.ZeppBridgeAlert
import com.norrovel.android.watch.ZeppBridgeAlertStore
import com.norrovel.android.watch.ZeppBridgeSnapshot
import com.norrovel.android.watch.ZeppBridgeStateStore
import com.norrovel.android.watch.ZeppBridgeTokenStore
import com.norrovel.android.watch.ZeppGlobalVoiceController
import com.norrovel.android.watch.ZeppLocalBridge
import com.norrovel.android.watch.ZeppVoiceSnapshot
import com.norrovel.android.watch.ZeppWatchAction
import com.norrovel.android.watch.ZeppWatchActionController
import com.norrovel.android.watch.ZeppWatchActionSnapshot
import com.norrovel.android.watch.ZeppWatchActivity
import com.norrovel.android.watch.ZeppWatchActivityStore
import com.norrovel.android.watch.ZeppWatchPreferencesStore
import com.norrovel.android.watch.ZeppWatchSnoozeStore
import java.util.concurrent.Executors

/**
 * Foreground service that keeps a background NorrovelClient open, polls the session list and
 * turns changes into phone notifications and watch state.
 */
class AgentMonitorService : Service(), NorrovelClient.Listener {
    /**
     * The poll and reconnect runnables are posted here; removeCallbacksAndMessages(null) clears
     * both at once on a host switch or on destroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced by each connect() and null while the connection is off or torn down. The controller
     * lambdas read it when they are called, so they always send through the current connection.
     */
    private var client: NorrovelClient? = null
    private var zeppBridge: ZeppLocalBridge? = null
    private var zeppVoice: ZeppGlobalVoiceController? = null
    private var zeppActions: ZeppWatchActionController? = null
    /**
     * Written true by onReady and false by connect, a disconnect or failure, and onDestroy. It is
     * Volatile so the controllers' isHostReady lambdas see the latest write.
     */
    @Volatile private var hostReady = false
    /**
     * Both trackers are reset on a host switch, so the new host's first session list is compared
     * from scratch and not against the old host's sessions.
     */
    private val completionTracker = AgentCompletionTracker()
    private val stateAlertTracker = AgentStateAlertTracker()
    /**
     * Set from settings in connect() and overwritten by a host_list_result's selectedHostId. Where
     * it is blank, each use falls back to settings.hostId.
     */
    private var monitoredHostId = ""
    /**
     * Key of the last watch work snapshot pushed. publishPriorityWork skips the push while the key
     * is unchanged. It is cleared on a host switch so the first list afterwards always pushes.
     */
    private var lastPublishedWorkIdentity = ""
    /**
     * Asks the current client for a fresh session list. It is re-armed after each
     * session_list_result, so only one poll is pending at a time.
     */
    private val poll = Runnable { client?.sendControl("t" to "session_list") }
    private val reconnect = Runnable { connect() }
    /**
     * Runs the host's tool calls one at a time in arrival order, off the socket thread: an APK's
     * chunks must be appended in the order they come.
     */
    private val toolExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "norrovel-peer-tools").apply { isDaemon = true }
    }
    /**
     * Holds the uploads in progress between artifact.apk.begin, append and commit.
     */
    private val artifacts by lazy { PeerArtifactStore(this) }

    override fun onCreate() {
        super.onCreate()
        // Seeds the bridge state as disconnected and restores the saved alerts before the bridge
        // starts, so its first snapshot already shows the earlier alerts.
        val settings = SettingsStore.load(this)
        ZeppBridgeStateStore.updateConnection(connected = false, displayName = settings.displayName)
        ZeppBridgeStateStore.replaceAlerts(ZeppBridgeAlertStore.load(this))
        // sendControl yields true only when a client exists and its send returned true. With no
        // client it yields false and does not throw.
        zeppVoice = ZeppGlobalVoiceController(
            context = this,
            isHostReady = { hostReady },
            sendControl = { fields -> client?.sendControl(*fields.toTypedArray()) == true },
            confirmSubmission = { ZeppWatchPreferencesStore.load(this).confirmVoiceBeforeSend },
            recordBrainReceipt = this::recordWatchVoiceReceipt
        )
        zeppActions = ZeppWatchActionController(
            { hostReady },
            { fields -> client?.sendControl(*fields.toTypedArray()) == true },
            this::recordWatchActionReceipt
        )
        // The controllers are built first so the bridge's lambdas can reach them. A voice
        // submission with no controller throws, while the status and decision lambdas return null
        // instead. The bridge is started as soon as it is built.
        zeppBridge = ZeppLocalBridge(
            tokenProvider = { ZeppBridgeTokenStore.getOrCreate(this) },
            snapshotProvider = this::watchSnapshot,
            voiceSubmitter = { audio, sessionId ->
                zeppVoice?.submit(audio, sessionId)
                    ?: error("Voice controller unavailable")
            },
            voiceStatus = { zeppVoice?.snapshot(it) },
            voiceDecider = { requestId, decision -> zeppVoice?.decide(requestId, decision) },
            workHandoff = this::publishWatchHandoff,
            actionSubmitter = this::submitWatchAction,
            actionStatus = { zeppActions?.snapshot(it) }
        ).also(ZeppLocalBridge::start)
        createChannels(this)
        // A service started with startForegroundService must call startForeground promptly. Doing
        // it in onCreate covers every start path, including the PendingIntent behind the snooze
        // button.
        startForeground(MONITOR_NOTIFICATION_ID, monitoringNotification())
        connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The client, outbox and pending callbacks are dropped before connect(), which reloads
            // settings and so picks up the new host. The ongoing notification is then reposted to
            // show the new hostId.
            ACTION_SWITCH_HOST -> {
                completionTracker.reset()
                stateAlertTracker.reset()
                lastPublishedWorkIdentity = ""
                client?.disconnect()
                client = null
                PhoneActionOutbox.detach()
                handler.removeCallbacksAndMessages(null)
                connect()
                getSystemService(NotificationManager::class.java).notify(
                    MONITOR_NOTIFICATION_ID,
                    monitoringNotification()
                )
            }
            ACTION_ZEPP_SNOOZE -> {
                // Comes from a notification's snooze button. A blank session id skips the snooze,
                // but the notification is still cancelled.
                val sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
                if (sessionId.isNotBlank()) submitWatchAction(ZeppWatchAction.SNOOZE, sessionId)
                // getIntExtra defaults to 0, so 0 is read as no notification id, and nothing is
                // cancelled.
                intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0).takeIf { it != 0 }?.let {
                    NotificationManagerCompat.from(this).cancel(it)
                }
            }
        }
        // START_STICKY lets the system recreate the service after a kill. The redelivered intent
        // is then null, so neither branch runs and onCreate has already connected.
        return START_STICKY
    }

    override fun onDestroy() {
        // Pending polls and reconnects are cleared first, so none can build a new client after the
        // old one is dropped.
        handler.removeCallbacksAndMessages(null)
        client?.disconnect()
        client = null
        hostReady = false
        PhoneActionOutbox.detach()
        // shutdown() lets queued tool calls finish but takes no new ones.
        toolExecutor.shutdown()
        zeppBridge?.close()
        zeppBridge = null
        zeppVoice?.close()
        zeppVoice = null
        zeppActions?.close()
        zeppActions = null
        val settings = SettingsStore.load(this)
        // Leaves the bridge store showing disconnected, since that store outlives the service.
        ZeppBridgeStateStore.updateConnection(connected = false, displayName = settings.displayName)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onConnectionState(state: ConnectionState) {
        val settings = SettingsStore.load(this)
        // Every state change updates the watch's connected flag, and only Connected counts as
        // connected.
        ZeppBridgeStateStore.updateConnection(
            connected = state == ConnectionState.Connected,
            displayName = settings.displayName
        )
        // Only Disconnected and Failed go on to reconnect; any other state returns here. The
        // controllers are told that the host is gone so their pending work can end.
        if (state == ConnectionState.Disconnected || state is ConnectionState.Failed) {
            hostReady = false
            zeppVoice?.onHostUnavailable()
            zeppActions?.onHostUnavailable()
            PhoneActionOutbox.detach()
        } else {
            return
        }
        if (!SettingsStore.load(this).connectionEnabled) return
        // Removing any earlier reconnect first keeps only one pending, so a Failed followed by a
        // Disconnected still gives a single retry after 5,000 ms.
        handler.removeCallbacks(reconnect)
        handler.postDelayed(reconnect, RECONNECT_DELAY_MS)
    }

    override fun onReady(client: NorrovelClient) {
        hostReady = true
        val settings = SettingsStore.load(this)
        ZeppBridgeStateStore.updateConnection(connected = true, displayName = settings.displayName)
        // Registers this phone as a manager peer with its capability list. The host's tool_request
        // calls that runTool handles come under these capabilities.
        client.sendControl(
            "t" to "peer_register",
            "deviceId" to AndroidPeerIdentity.deviceId(this),
            "platform" to "android",
            "name" to AndroidPeerIdentity.displayName(),
            "role" to "manager",
            "capabilities" to listOf(
                "android.logcat.app",
                "android.logcat.system.optional",
                "artifact.apk.e2ee",
                "android.packageInstaller.userConfirmed",
                "phone.actions.alarm",
                "phone.actions.calendar",
                "phone.actions.status",
                "phone.actions.audio",
                "phone.actions.todo",
                "phone.photos.selected.multiple",
                "phone.asset.read.e2ee",
                "phone.photos.edited.publish.e2ee"
            )
        )
        // The outbox is bound to this client, so events it sends go out on the connection that
        // just became ready. connect() and the failure path detach it again.
        PhoneActionOutbox.attach(this) { fields -> client.sendControl(*fields.toList().toTypedArray()) }
        client.sendControl("t" to "session_list")
    }

    override fun onControl(message: ControlMessage) {
        // Every message goes to the voice and action controllers first, whatever its type. The
        // when below then handles the types this service knows and ignores the rest.
        zeppVoice?.handle(message)
        zeppActions?.handle(message)
        when (message.type) {
            "session_list_result" -> {
                val sessions = message.sessions()
                val settings = SettingsStore.load(this)
                ZeppBridgeStateStore.updateSessions(
                    connected = true,
                    displayName = settings.displayName,
                    sessions = sessions
                )
                // The trackers return only the sessions and alerts that are new since the previous
                // list, so a notification is not repeated on each poll.
                completionTracker.update(sessions).forEach(::notifyCompletion)
                stateAlertTracker.update(sessions).forEach(::notifyStateAlert)
                publishPriorityWork(sessions)
                // Clearing the poll before posting it again keeps only one poll pending. If the
                // client reports background traffic as acknowledged, no poll is posted at all.
                // Otherwise WatchWorkSelector.pollIntervalMillis picks the delay from these
                // sessions.
                handler.removeCallbacks(poll)
                if (client?.backgroundTrafficAcknowledged != true) {
                    handler.postDelayed(poll, WatchWorkSelector.pollIntervalMillis(sessions))
                }
            }
            "brain_text_result" -> notifyTextResult(message)
            "phone_action_event_ack" -> message.string("eventId")
                ?.takeIf(String::isNotBlank)?.let { PhoneActionOutbox.acknowledge(this, it) }
            "client_stream_policy_result" -> {
                // Any pending poll is dropped. A background flag that is false or missing asks for
                // the session list at once.
                handler.removeCallbacks(poll)
                if (message.boolean("background") != true) {
                    client?.sendControl("t" to "session_list")
                }
            }
            "host_list_result" -> message.string("selectedHostId")
                ?.takeIf(String::isNotBlank)?.let { monitoredHostId = it }
            "tool_request" -> handleToolRequest(message)
        }
    }

    /**
     * Runs a tool the host asks of this registered peer, {id, tool, args}, and answers with a
     * tool_response in PeerToolResult's shape on the client that asked. A request without an id
     * is dropped, as the screens drop it, because the answer could not be matched to it.
     */
    private fun handleToolRequest(message: ControlMessage) {
        // The requester is captured here, so the answer goes back on the client that asked even if
        // a host switch has replaced it by the time the executor runs the tool.
        val id = message.string("id") ?: return
        val requester = client ?: return
        val tool = message.string("tool").orEmpty()
        // An args value that is not a map becomes an empty map, and every key is turned into a
        // String with toString().
        val args = (message.fields["args"] as? Map<*, *>).orEmpty()
            .entries.associate { (key, value) -> key.toString() to value }
        toolExecutor.execute {
            // A tool that throws answers ok = false with the exception's text.
            val result = runCatching { runTool(tool, args) }.getOrElse { error ->
                PeerToolResult(ok = false, error = error.message ?: error.javaClass.simpleName)
            }
            // Pairs whose value is null are dropped, so absent fields are left out of the message
            // rather than sent as null. For example, a successful tool with no stdout sends no
            // stdout field.
            requester.sendControl(
                *listOf(
                    "t" to "tool_response",
                    "id" to id,
                    "ok" to result.ok,
                    "exit" to result.exit,
                    "stdout" to result.stdout,
                    "stderr" to result.stderr,
                    "data" to result.data?.let(::toWireValue),
                    "error" to result.error
                ).filter { it.second != null }.toTypedArray()
            )
        }
    }

    /**
     * The tools behind the registered capabilities: phone.actions.* (the phone actions),
     * artifact.apk.* (artifact.apk.e2ee), android.packageInstaller.* and phone.asset.*
     * (phone.asset.read.e2ee).
     */
    private fun runTool(tool: String, args: Map<String, Any?>): PeerToolResult = when (tool) {
        "phone.actions.submit" -> phoneActionToolResult(PhoneActionCoordinator.submit(this, args))
        "phone.actions.status" -> phoneActionToolResult(PhoneActionCoordinator.status(this, args))
        "phone.actions.cancel" -> phoneActionToolResult(PhoneActionCoordinator.cancel(this, args))
        "artifact.apk.begin" -> PeerToolResult(ok = true, data = artifacts.begin(args))
        "artifact.apk.append" -> PeerToolResult(ok = true, data = artifacts.append(args))
        "artifact.apk.commit" -> PeerToolResult(ok = true, data = artifacts.commit(args))
        "artifact.apk.delete" -> PeerToolResult(ok = true, data = artifacts.delete(args))
        "android.packageInstaller.install" -> {
            // A missing or non-string id throws here. The runCatching in handleToolRequest turns
            // that into ok = false with the text "missing artifact field id".
            val artifactId = args["id"] as? String ?: error("missing artifact field id")
            val outcome = PeerApkInstaller.install(this, artifactId, artifacts.committedApk(artifactId))
            // A submitted session holds its own copy of the APK. After a permission prompt the
            // file stays, so the install can be run again.
            if (outcome["status"] == "submitted") artifacts.removeCommitted(artifactId)
            // presentValues drops the null entries from the installer's outcome before it goes on
            // the wire.
            PeerToolResult(ok = true, data = outcome.presentValues())
        }
        "android.packageInstaller.status" -> PeerToolResult(
            ok = true,
            data = PeerInstallState.read(this, args["id"] as? String ?: error("missing artifact field id"))
        )
        "phone.asset.read" -> PeerToolResult(ok = true, data = PhoneSelectedAssetStore(this).read(args))
        "phone.asset.delete" -> PeerToolResult(ok = true, data = PhoneSelectedAssetStore(this).delete(args))
        else -> PeerToolResult(ok = false, error = "Unknown peer tool: $tool")
    }

    /**
     * The call itself succeeded whatever the action's state; the state and summary say where the
     * action stands, and its events follow through PhoneActionOutbox.
     */
    private fun phoneActionToolResult(result: PhoneActionResult) = PeerToolResult(
        ok = true,
        data = mapOf(
            "actionId" to result.actionId,
            "action" to result.action,
            "state" to result.state,
            "summary" to result.summary,
            "data" to result.data
        )
    )

    /**
     * Keeps only the entries whose value is not null, for example {status=submitted, error=null}
     * becomes {status=submitted}.
     */
    private fun Map<String, Any?>.presentValues(): Map<String, Any> =
        entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

    /**
     * The monitor attaches to no terminal, so PTY output is ignored.
     */
    override fun onPtyOutput(sid: Int, data: ByteArray) = Unit

    private fun connect() {
        // Tears down any previous client and its outbox first, so two connections never run side
        // by side. If the connection is disabled in settings, the service stops itself instead of
        // connecting.
        handler.removeCallbacks(reconnect)
        client?.disconnect()
        client = null
        hostReady = false
        PhoneActionOutbox.detach()
        val settings = SettingsStore.load(this)
        if (!settings.connectionEnabled) {
            stopSelf()
            return
        }
        monitoredHostId = settings.hostId
        // backgroundMonitor = true marks this client as the background monitor, which is separate
        // from the connections the screens open.
        client = NorrovelClient(settings, this, backgroundMonitor = true).also(NorrovelClient::connect)
    }

    private fun notifyTextResult(message: ControlMessage) {
        // While the voice screen is in the foreground, no notification is posted. A result without
        // a requestId is dropped.
        if (VoiceAppVisibility.isForeground) return
        val requestId = message.string("requestId") ?: return
        val status = message.string("status")
        val title = when (status) {
            "failed" -> R.string.silent_failed
            "cancelled" -> R.string.silent_cancelled
            else -> R.string.silent_completed
        }
        // requestId.hashCode() is both the PendingIntent request code and the notification id, so
        // a later result for the same request replaces the earlier notification. The text is cut
        // to 160 characters.
        val notification = NotificationCompat.Builder(this, COMPLETION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(title))
            .setContentText((message.string("text").orEmpty()).take(160))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    requestId.hashCode(),
                    BrainActivity.intent(this),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            ).build()
        // notify throws SecurityException when notification permission is missing, and the result
        // is then quietly left unposted.
        try {
            NotificationManagerCompat.from(this).notify(requestId.hashCode(), notification)
        } catch (_: SecurityException) {
        }
    }
    /**
     * Silent and ongoing, on the low-importance monitor channel. A blank hostId shows as
     * "Norrovel".
     */
    private fun monitoringNotification(): Notification = NotificationCompat.Builder(this, MONITOR_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.monitoring_agents))
        .setContentText(getString(R.string.monitoring_host, SettingsStore.load(this).hostId.ifBlank { "Norrovel" }))
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        .setOngoing(true)
        .setSilent(true)
        .build()

    private fun notifyCompletion(session: SessionInfo) {
        // A session without completedAt is dated at the moment it is noticed.
        val occurredAt = session.completedAt ?: System.currentTimeMillis()
        val settings = SettingsStore.load(this)
        val payload = WatchNotificationPayload.fromSession(
            hostId = monitoredHostId.ifBlank { settings.hostId },
            session = session
        )
        val alert = ZeppBridgeAlert.fromSession(
            session = session,
            type = "done",
            occurredAt = occurredAt
        )
        // The alert is saved before the preference and snooze checks, so the watch's alert list
        // keeps it even when the phone and watch are not notified.
        rememberZeppAlert(alert)
        if (!ZeppWatchPreferencesStore.load(this).allows("done") ||
            ZeppWatchSnoozeStore.isSnoozed(this, session.sessionId)
        ) return
        publishCompletion(this, payload)
        WatchGatewayService.pushCompletion(this, payload)
    }

    private fun notifyStateAlert(alert: AgentStateAlert) {
        val settings = SettingsStore.load(this)
        val hostId = monitoredHostId.ifBlank { settings.hostId }
        // As in notifyCompletion, the alert is saved first. Then the watch preferences for this
        // status, and any snooze on the session, decide whether a phone notification is posted.
        val zeppAlert = ZeppBridgeAlert.fromSession(alert.session, alert.status, alert.occurredAt)
        rememberZeppAlert(zeppAlert)
        if (!ZeppWatchPreferencesStore.load(this).allows(alert.status) ||
            ZeppWatchSnoozeStore.isSnoozed(this, alert.session.sessionId)
        ) return
        publishStateAlert(this, hostId, zeppAlert)
    }

    private fun rememberZeppAlert(alert: ZeppBridgeAlert) {
        // append returns the whole saved list, which then replaces the bridge store's alerts.
        ZeppBridgeStateStore.replaceAlerts(ZeppBridgeAlertStore.append(this, alert))
    }

    /**
     * Snoozed sessions are filtered out each time a snapshot is read, so an alert shows again once
     * its snooze is over, with no further step.
     */
    private fun watchSnapshot(): ZeppBridgeSnapshot {
        val snapshot = ZeppBridgeStateStore.snapshot()
        return snapshot.copy(
            alerts = snapshot.alerts.filter {
                !ZeppWatchSnoozeStore.isSnoozed(this, it.sessionId)
            }
        )
    }

    private fun submitWatchAction(
        action: ZeppWatchAction,
        sessionId: String
    ): ZeppWatchActionSnapshot {
        val controller = zeppActions
            ?: throw VoiceUnavailableException("action_unavailable")
        // Only SNOOZE is handled on the phone; every other action goes to the host through the
        // controller. A missing controller throws VoiceUnavailableException with
        // "action_unavailable".
        if (action != ZeppWatchAction.SNOOZE) {
            return controller.submit(action, sessionId)
        }
        // A snooze lasts SNOOZE_MILLIS from now, for example now plus 1,800,000 ms, which is 30
        // minutes.
        val until = System.currentTimeMillis() + SNOOZE_MILLIS
        ZeppWatchSnoozeStore.snooze(this, sessionId, until)
        val hostId = monitoredHostId.ifBlank { SettingsStore.load(this).hostId }
        // Cancels the completion notification, whose id is the route's requestCode, the same code
        // publishCompletion used.
        NotificationManagerCompat.from(this).cancel(
            CompletionNotificationRoute(hostId, sessionId).requestCode
        )
        // Rebuilds each state alert's notification id with the same host, session and status
        // formula publishStateAlert uses. The two must stay in step or snoozing leaves alerts on
        // screen. Only the statuses currently in the store are cancelled.
        ZeppBridgeStateStore.snapshot().alerts
            .filter { it.sessionId == sessionId }
            .forEach { alert ->
                NotificationManagerCompat.from(this).cancel(
                    "$hostId\u0000${alert.sessionId}\u0000${alert.status}".hashCode()
                )
            }
        // The snooze is recorded with the controller as a local action with a receipt summary,
        // without sending anything to the host.
        return controller.recordLocal(
            action = action,
            sessionId = sessionId,
            summary = getString(R.string.watch_snoozed_receipt)
        )
    }

    private fun recordWatchActionReceipt(action: ZeppWatchActionSnapshot) {
        // Uses the agent's title from the bridge store, or the app name when the session is not
        // listed. A blank summary falls back to the action's error.
        val title = ZeppBridgeStateStore.snapshot().agents
            .firstOrNull { it.sessionId == action.sessionId }
            ?.title
            ?: getString(R.string.app_name)
        // Activity kind is "action:" plus the action's wire name, for example "action:snooze".
        ZeppWatchActivityStore.append(
            this,
            ZeppWatchActivity(
                kind = "action:${action.action.wireName}",
                state = action.state,
                title = title,
                summary = action.summary.ifBlank { action.error },
                sessionId = action.sessionId,
                occurredAt = action.updatedAt
            )
        )
    }

    private fun recordWatchVoiceReceipt(
        snapshot: ZeppVoiceSnapshot,
        sessionId: String?
    ) {
        // A request with no session, or with a session not in the store, is titled as the global
        // voice entry.
        val title = sessionId
            ?.let { id ->
                ZeppBridgeStateStore.snapshot().agents
                    .firstOrNull { it.sessionId == id }
                    ?.title
            }
            ?: getString(R.string.watch_activity_global)
        ZeppWatchActivityStore.append(
            this,
            ZeppWatchActivity(
                kind = "voice",
                state = snapshot.state,
                title = title,
                summary = snapshot.reply.ifBlank {
                    snapshot.error.ifBlank { snapshot.transcript }
                },
                sessionId = sessionId.orEmpty(),
                occurredAt = snapshot.updatedAt
            )
        )
    }

    private fun publishWatchHandoff(sessionId: String): Boolean {
        // Returns false, and so tells the watch that nothing was posted, for a blank session, for
        // missing notification permission on Android 13 and later, or when no PendingIntent could
        // be built.
        if (sessionId.isBlank()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        createChannels(this)
        val snapshot = ZeppBridgeStateStore.snapshot()
        // The title is looked up among the alerts first, then the agents, then falls back to the
        // app name.
        val title = snapshot.alerts.firstOrNull { it.sessionId == sessionId }?.title
            ?: snapshot.agents.firstOrNull { it.sessionId == sessionId }?.title
            ?: getString(R.string.app_name)
        // "zepp-handoff:$sessionId".hashCode() is both the request code and the notification id,
        // so a second handoff for the same session replaces the first.
        val contentIntent = TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(BrainActivity.fromSessionIntent(this, sessionId))
            .getPendingIntent(
                "zepp-handoff:$sessionId".hashCode(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ) ?: return false
        val notification = NotificationCompat.Builder(this, COMPLETION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.watch_handoff_title))
            .setContentText(getString(R.string.watch_handoff_detail, title))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(this).notify("zepp-handoff:$sessionId".hashCode(), notification)
        return true
    }

    private fun publishPriorityWork(sessions: List<SessionInfo>) {
        val now = System.currentTimeMillis()
        val settings = SettingsStore.load(this)
        val hostId = monitoredHostId.ifBlank { settings.hostId }
        // A session counts as hidden while its "later:<host>:<session>" time is still in the
        // future. The default 0 means the session was never hidden.
        val hidden = getSharedPreferences("watch_work", MODE_PRIVATE)
        val selected = WatchWorkSelector.select(sessions) { session ->
            hidden.getLong("later:$hostId:${session.sessionId}", 0L) > now
        }
        // With no session selected, a clear snapshot is pushed once for this host. Later empty
        // selections match the "<host>\0clear" key and are skipped.
        if (selected == null) {
            val identity = "$hostId\u0000clear"
            if (identity == lastPublishedWorkIdentity) return
            lastPublishedWorkIdentity = identity
            WatchGatewayService.pushWork(
                this,
                WatchWorkSnapshot(
                    hostId = hostId,
                    sessionId = "",
                    title = "",
                    summary = "",
                    status = "idle",
                    priority = 0,
                    updatedAt = now
                )
            )
            return
        }
        val status = selected.status.orEmpty().ifBlank { "unknown" }
        // Statuses are compared lowercased, for example "Blocked" gives 1, "running" gives 2, and
        // "done" or a blank status (which became "unknown") gives 3.
        val priority = when (status.lowercase()) {
            "waiting", "approval", "blocked" -> 1
            "active", "working", "running" -> 2
            else -> 3
        }
        // The key joins host, session, status, time and preview with NUL, so a change in the
        // preview text alone is enough to push again.
        val identity = listOf(hostId, selected.sessionId, status, selected.completedAt ?: selected.createdAt, selected.preview.orEmpty())
            .joinToString("\u0000")
        if (identity == lastPublishedWorkIdentity) return
        lastPublishedWorkIdentity = identity
        WatchGatewayService.pushWork(
            this,
            WatchWorkSnapshot(
                hostId = hostId,
                sessionId = selected.sessionId,
                title = selected.displayName,
                summary = (selected.preview ?: selected.command).take(1024),
                status = status,
                priority = priority,
                updatedAt = selected.completedAt ?: selected.createdAt
            )
        )
    }

    companion object {
        private const val MONITOR_CHANNEL_ID = "agent_monitor"
        private const val COMPLETION_CHANNEL_ID = "agent_completion_v2"
        private const val ATTENTION_CHANNEL_ID = "agent_attention_v2"
        private const val FAILURE_CHANNEL_ID = "agent_failure_v2"
        private const val MONITOR_NOTIFICATION_ID = 41
        private const val RECONNECT_DELAY_MS = 5_000L
        private const val ACTION_SWITCH_HOST =
            "com.norrovel.android.SWITCH_MONITOR_HOST"
        private const val ACTION_ZEPP_SNOOZE =
            "com.norrovel.android.ZEPP_SNOOZE"
        private const val EXTRA_SESSION_ID = "sessionId"
        private const val EXTRA_NOTIFICATION_ID = "notificationId"
        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        private const val SNOOZE_MILLIS = 30 * 60 * 1000L

        fun publishCompletion(
            context: Context,
            payload: WatchNotificationPayload,
            openImmediately: Boolean = false
        ) {
            createChannels(context)
            // route.requestCode is both the PendingIntent request code and the notification id, so
            // a newer completion for the same host and session replaces the older one, and a
            // snooze can cancel it.
            val route = CompletionNotificationRoute(payload.hostId, payload.sessionId)
            val hostName = route.hostId.ifBlank { "Norrovel" }
            val intent = TerminalActivity.attachIntent(
                context = context,
                sessionId = payload.sessionId,
                displayName = payload.title,
                isHerdr = payload.sessionId.startsWith("herdr:"),
                hostId = route.hostId
            )
            val immediateIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent(
                    route.requestCode,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            // The open is sent before the permission check, so openImmediately still opens the
            // terminal when notifications are not allowed. A failed send is ignored.
            if (openImmediately) {
                runCatching { immediateIntent?.send() }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) return

            val notification = NotificationCompat.Builder(context, COMPLETION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.task_complete))
                .setContentText(context.getString(R.string.task_complete_detail, payload.title, hostName))
                .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body.ifBlank { payload.title }))
                .setContentIntent(immediateIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(
                    0,
                    context.getString(R.string.watch_action_snooze),
                    snoozeIntent(context, payload.sessionId, route.requestCode)
                )
                .addAction(
                    0,
                    context.getString(R.string.watch_handoff_open_global),
                    globalIntent(context, payload.sessionId, route.requestCode)
                )
                .build()
            NotificationManagerCompat.from(context).notify(route.requestCode, notification)
        }

        private fun publishStateAlert(
            context: Context,
            hostId: String,
            alert: ZeppBridgeAlert
        ) {
            createChannels(context)
            // Without notification permission on Android 13 and later, nothing is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) return
            val route = CompletionNotificationRoute(hostId, alert.sessionId)
            val intent = TerminalActivity.attachIntent(
                context = context,
                sessionId = alert.sessionId,
                displayName = alert.title,
                isHerdr = alert.sessionId.startsWith("herdr:"),
                hostId = route.hostId
            )
            val contentIntent = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent(route.requestCode, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // "waiting" and "approval" share a title, "blocked" has its own, and every other
            // status, "failed" and "error" among them, is titled as failed.
            val title = when (alert.status) {
                "waiting", "approval" -> R.string.agent_attention_required
                "blocked" -> R.string.agent_blocked
                else -> R.string.agent_failed
            }
            val hostName = hostId.ifBlank { "Norrovel" }
            // Keyed by host, session and status, so alerts of different statuses for one session
            // sit side by side while a repeat of one status replaces itself. submitWatchAction
            // rebuilds this same id.
            val notificationId = "$hostId\u0000${alert.sessionId}\u0000${alert.status}".hashCode()
            // Only "failed" and "error" use the failure channel; all other statuses go to the
            // attention channel.
            val channel = if (alert.status == "failed" || alert.status == "error") {
                FAILURE_CHANNEL_ID
            } else {
                ATTENTION_CHANNEL_ID
            }
            val notification = NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(title))
                .setContentText(context.getString(R.string.agent_state_detail, alert.title, hostName))
                .setStyle(NotificationCompat.BigTextStyle().bigText(alert.summary.ifBlank { alert.title }))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(
                    0,
                    context.getString(R.string.watch_action_snooze),
                    snoozeIntent(context, alert.sessionId, notificationId)
                )
                .addAction(
                    0,
                    context.getString(R.string.watch_handoff_open_global),
                    globalIntent(context, alert.sessionId, notificationId)
                )
                .build()
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        }

        private fun snoozeIntent(
            context: Context,
            sessionId: String,
            notificationId: Int
        ): PendingIntent {
            // The notification id travels as an extra, so onStartCommand's snooze branch knows
            // which notification to cancel.
            val intent = Intent(context, AgentMonitorService::class.java)
                .setAction(ACTION_ZEPP_SNOOZE)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // On Android 8 and later, a PendingIntent from getForegroundService may start the
            // service when the app is in the background. onCreate then calls startForeground as
            // that requires.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(
                    context,
                    "zepp-snooze:$sessionId".hashCode(),
                    intent,
                    flags
                )
            } else {
                PendingIntent.getService(
                    context,
                    "zepp-snooze:$sessionId".hashCode(),
                    intent,
                    flags
                )
            }
        }

        /**
         * The request code includes the notification id, so each notification keeps its own
         * open-global PendingIntent. The !! asserts that TaskStackBuilder returned one.
         */
        private fun globalIntent(
            context: Context,
            sessionId: String,
            notificationId: Int
        ): PendingIntent = TaskStackBuilder.create(context)
            .addNextIntentWithParentStack(BrainActivity.fromSessionIntent(context, sessionId))
            .getPendingIntent(
                "zepp-global:$sessionId:$notificationId".hashCode(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )!!

        fun start(context: Context) {
            // With the connection disabled in settings, start() stops any running monitor instead
            // of starting it. switchHost does the same.
            if (!SettingsStore.load(context).connectionEnabled) {
                stop(context)
                return
            }
            ContextCompat.startForegroundService(
                context,
                Intent(context, AgentMonitorService::class.java)
            )
        }

        fun switchHost(context: Context) {
            if (!SettingsStore.load(context).connectionEnabled) {
                stop(context)
                return
            }
            ContextCompat.startForegroundService(
                context,
                Intent(context, AgentMonitorService::class.java)
                    .setAction(ACTION_SWITCH_HOST)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AgentMonitorService::class.java))
        }

        fun createChannels(context: Context) {
            // Channels exist only from Android 8 on; before that there is nothing to create.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java)
            // Creating a channel whose id already exists only updates its name; the importance and
            // vibration set here apply only when the channel is first made.
            manager.createNotificationChannel(
                NotificationChannel(
                    MONITOR_CHANNEL_ID,
                    context.getString(R.string.monitor_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            manager.createNotificationChannel(
                NotificationChannel(
                    COMPLETION_CHANNEL_ID,
                    context.getString(R.string.completion_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    enableVibration(true)
                    // Vibration patterns alternate off and on in milliseconds. This one has no
                    // delay, then a single 140 ms buzz.
                    vibrationPattern = longArrayOf(0, 140)
                }
            )
            manager.createNotificationChannel(
                NotificationChannel(
                    ATTENTION_CHANNEL_ID,
                    context.getString(R.string.watch_attention_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    enableVibration(true)
                    // Two 220 ms buzzes with a 100 ms gap between them.
                    vibrationPattern = longArrayOf(0, 220, 100, 220)
                }
            )
            manager.createNotificationChannel(
                NotificationChannel(
                    FAILURE_CHANNEL_ID,
                    context.getString(R.string.watch_failure_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    enableVibration(true)
                    // A 420 ms buzz, a 120 ms pause, then a 180 ms buzz.
                    vibrationPattern = longArrayOf(0, 420, 120, 180)
                }
            )
        }
    }
}
