/*
 * Bridges a paired Bluetooth LE watch to the phone as a foreground service. Intents from the
 * companion helpers queue completion notifications, work snapshots and navigation cues, which are
 * kept until the watch link reports ready and are then flushed. Messages from the watch are routed
 * by type to profile provisioning, ride tracking, phone actions and a voice session. A voice
 * session relays audio and text between the watch and a host client, keyed by one request id.
 * Callbacks from the watch, the host client, the timers and the background executor all meet on
 * the main-thread handler, which owns the queues, flags and client references.
 */
package com.norrovel.android.watch

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.notifications.AgentMonitorService
import com.norrovel.android.protocol.ControlMessage

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.collections.ArrayDeque

import org.json.JSONObject

class WatchGatewayService : Service(), WatchBleClient.Listener, NorrovelClient.Listener {
    /**
     * Main-looper handler that serializes reconnects, ringtone stops, host-client callbacks and
     * background results onto one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * FIFO of encoded completion payloads waiting for the watch; enqueueNotification keeps it at
     * no more than MAX_PENDING_NOTIFICATIONS entries.
     */
    private val pendingNotifications = ArrayDeque<ByteArray>()
    /**
     * One worker thread, so daily-snapshot builds that do network and calendar I/O run one after
     * another and never on the main thread.
     */
    private val background: ExecutorService = Executors.newSingleThreadExecutor()
    private val reconnectBackoff = WatchReconnectBackoff()
    /**
     * Latest work snapshot; it is not cleared after a send, so every ready link or WORK intent
     * sends it again.
     */
    private var pendingWork: ByteArray? = null
    /**
     * Navigation cue waiting for delivery; it is cleared only after a send succeeds.
     */
    private var pendingNavigation: ByteArray? = null
    private var watchClient: WatchBleClient? = null
    /**
     * Id of the active voice request, or null when no voice session runs; host replies carrying
     * another id are ignored.
     */
    private var voiceRequestId: String? = null
    private var hostClient: NorrovelClient? = null
    /**
     * Set only after the host reports brain_voice_ready; until then watch microphone audio is not
     * forwarded.
     */
    private var voiceReady = false
    private var watchReady = false
    /**
     * Set by ACTION_STOP so a disconnect that follows does not schedule a reconnect.
     */
    private var stopped = false
    /**
     * Elapsed-realtime deadline of the pending reconnect, or 0 when none is scheduled; an unforced
     * connectWatch waits until it passes.
     */
    private var reconnectDueAt = 0L
    private var fitnessSensors: WatchFitnessSensorClient? = null

    /**
     * Runs when the backoff delay expires; it clears the deadline first so connectWatch does not
     * treat its own attempt as still waiting.
     */
    private val reconnect = Runnable {
        reconnectDueAt = 0L
        connectWatch()
    }

    /**
     * Marks the watch as disconnected and reloads the stored notification history and work
     * snapshot before promoting the service, so data queued before a restart is not lost.
     */
    override fun onCreate() {
        super.onCreate()
        WatchRideTracker.repairIncompleteJournals(this)
        WatchSettingsStore.updateConnection(this, false)
        pendingNotifications.addAll(loadNotificationHistory())
        pendingWork = loadWorkSnapshot()
        publishWatchState()
        createNotificationChannel()
        // Android requires a service started with startForegroundService to call startForeground
        // soon, so this happens in onCreate with the connected-device type.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(getString(R.string.watch_connecting)), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    }

    /**
     * A null intent, which is what a START_STICKY restart delivers, is handled like ACTION_SYNC.
     * Push actions store their payload, start a connection if none exists and try to flush at
     * once; the flush does nothing until the watch is ready.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopped = true
                WatchSettingsStore.clear(this)
                stopSelf()
                // START_NOT_STICKY keeps the system from restarting a service that was stopped on
                // purpose.
                return START_NOT_STICKY
            }
            // The forced connect skips the backoff wait. Provisioning is only sent again when a
            // ready link already exists, because connectWatch returns early in that case.
            ACTION_SYNC, null -> connectWatch(force = true).also { if (watchReady) provisionCurrentProfile() }
            ACTION_NOTIFY -> {
                intent?.getByteArrayExtra(EXTRA_NOTIFICATION)?.let(::enqueueNotification)
                connectWatch()
                flushNotifications()
            }
            ACTION_WORK -> {
                intent?.getByteArrayExtra(EXTRA_WORK)?.let {
                    pendingWork = it
                    saveWorkSnapshot(it)
                }
                connectWatch()
                flushWorkSnapshot()
            }
            ACTION_NAVIGATION -> {
                // A NAVIGATION intent without the extra sets the pending cue to null, which drops
                // any cue not yet delivered.
                pendingNavigation = intent?.getByteArrayExtra(EXTRA_NAVIGATION)
                connectWatch()
                flushNavigation()
            }
        }
        return START_STICKY
    }

    /**
     * Pending handler work is removed first, so a reconnect or the delayed ringtone stop cannot
     * run on a destroyed service. closeVoice runs before the watch client is dropped, and without
     * a watch stop message because the link is going away.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        timer?.cancel()
        activeRingtone?.stop()
        activeRingtone = null
        rideTracker?.stop()
        fitnessSensors?.stop()
        background.shutdownNow()
        closeVoice(sendWatchStop = false)
        watchClient?.disconnect()
        watchClient = null
        WatchSettingsStore.updateConnection(this, false)
        publishWatchState()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Resets the reconnect backoff, then re-sends everything the watch may lack: the profile, the
     * ride or idle activity, the daily snapshot, the work snapshot and any navigation cue.
     */
    override fun onWatchReady(client: WatchBleClient) {
        handler.removeCallbacks(reconnect)
        reconnectDueAt = 0L
        reconnectBackoff.reset()
        watchReady = true
        WatchSettingsStore.updateConnection(this, true)
        publishWatchState()
        updateNotification(getString(R.string.watch_syncing_profile))
        // A new session does not trust the in-memory queue; rebuild it from
        // the stored history.
        pendingNotifications.clear()
        // Entries that were sent stay in the stored history, so each new session delivers the last
        // stored completions again.
        pendingNotifications.addAll(loadNotificationHistory())
        provisionCurrentProfile()
        // Re-publish the live ride state, or an idle one when no ride runs.
        sendActivitySnapshot(rideTracker?.snapshot() ?: idleActivity())
        syncDailySnapshot()
        flushWorkSnapshot()
        flushNavigation()
    }

    /**
     * Each payload is decoded inside runCatching, and a decode failure becomes a status text
     * through onWatchError instead of an exception on the callback thread.
     */
    override fun onWatchMessage(message: WatchLinkMessage) {
        when (message.type) {
            WatchMessageType.HELLO -> provisionCurrentProfile()
            WatchMessageType.PROVISIONED -> onProfileProvisioned(message.payload)
            WatchMessageType.WATCH_STATUS -> runCatching { WatchStatusPayload.decode(message.payload) }
                .onSuccess {
                    WatchSettingsStore.updateTelemetry(this, it.batteryLevel, System.currentTimeMillis())
                    publishWatchState()
                    updateNotification(getString(R.string.watch_connected_with_battery, it.batteryLevel))
                }
                .onFailure { onWatchError(it.message ?: "Invalid watch status") }
            WatchMessageType.MOTION_STATUS -> runCatching { WatchMotionStatus.decode(message.payload) }
                .onFailure { onWatchError(it.message ?: "Invalid motion status") }
            WatchMessageType.ACTIVITY_COMMAND -> runCatching { WatchAction.decode(message.payload) }
                .onSuccess(::handleActivityAction)
                .onFailure { onWatchError(it.message ?: "Invalid activity action") }
            WatchMessageType.PHONE_ACTION -> runCatching { WatchAction.decode(message.payload) }
                .onSuccess(::handlePhoneAction)
                .onFailure { onWatchError(it.message ?: "Invalid phone action") }
            WatchMessageType.VOICE_START -> startVoice()
            // Microphone audio goes to the host only once the voice session is ready, and empty
            // frames are skipped.
            WatchMessageType.VOICE_INPUT_PCM -> if (voiceReady && message.payload.isNotEmpty()) hostClient?.sendControl(
                "t" to "brain_voice_input_audio",
                "requestId" to voiceRequestId,
                "data" to message.payload,
            )
            WatchMessageType.VOICE_COMMIT -> hostClient?.sendControl(
                "t" to "brain_voice_commit",
                "requestId" to voiceRequestId,
            )
            WatchMessageType.VOICE_CANCEL -> hostClient?.sendControl(
                "t" to "brain_voice_cancel",
                "requestId" to voiceRequestId,
            )
            WatchMessageType.VOICE_STOP -> closeVoice(sendWatchStop = false)
            // A blank title is replaced with a localized fallback, and the body is empty; the
            // completion opens at once on the phone.
            WatchMessageType.OPEN_CONVERSATION -> runCatching { WatchNotificationPayload.decodeConversationOpen(message.payload) }.onSuccess { route ->
                val payload = WatchNotificationPayload(
                    route.hostId,
                    route.sessionId,
                    route.title.ifBlank { getString(R.string.task_complete) },
                    "",
                    System.currentTimeMillis(),
                )
                AgentMonitorService.publishCompletion(this, payload, openImmediately = true)
            }
        }
    }

    /**
     * The client reference is cleared so connectWatch can build a new one. A reconnect is
     * scheduled only while the service has not been stopped and the watch is still paired.
     */
    override fun onWatchDisconnected() {
        watchClient = null
        watchReady = false
        WatchSettingsStore.updateConnection(this, false)
        publishWatchState()
        closeVoice(sendWatchStop = false)
        updateNotification(getString(R.string.watch_disconnected))
        if (!stopped && WatchSettingsStore.load(this).paired) scheduleReconnect()
    }

    override fun onWatchError(message: String) {
        // The first 80 characters are shown in the status notification.
        updateNotification(message.take(80))
    }

    // The host client calls back on its socket thread; the watch link and the voice state live on
    // the main thread, so every callback moves there.
    override fun onConnectionState(state: ConnectionState) = onMainThread { connectionStateChanged(state) }

    /**
     * Connected sends nothing here, because the voice start request goes out from onReady. Losing
     * the host ends the voice session and reports the error to the watch.
     */
    private fun connectionStateChanged(state: ConnectionState) { when (state) {
        ConnectionState.Connecting, ConnectionState.Authenticating -> sendWatchStatus("connecting")
        ConnectionState.Connected -> Unit
        ConnectionState.Disconnected -> failVoice(getString(R.string.watch_host_disconnected))
        is ConnectionState.Failed -> failVoice(state.message)
    } }

    /**
     * The start request is sent only while a voice request id exists, so a ready report after the
     * session was closed does nothing.
     */
    override fun onReady(client: NorrovelClient) = onMainThread {
        val requestId = voiceRequestId ?: return@onMainThread
        client.sendControl(
            "t" to "brain_voice_start",
            "requestId" to requestId,
            "locale" to "zh-CN",
            "sendKeyword" to "发送",
            "mode" to "call",
            "outputMode" to "voice",
        )
    }

    /**
     * Messages without a requestId pass the filter. Messages with a different id belong to an
     * earlier session and are dropped.
     */
    override fun onControl(message: ControlMessage) = onMainThread {
        val requestId = voiceRequestId ?: return@onMainThread
        if (message.string("requestId") != null && message.string("requestId") != requestId) return@onMainThread
        when (message.type) {
            "brain_voice_ready" -> {
                voiceReady = true
                watchClient?.send(WatchMessageType.VOICE_READY)
                sendWatchStatus("listening")
            }
            "brain_voice_status" -> sendWatchStatus(message.string("status").orEmpty())
            "brain_voice_transcript", "brain_voice_text" -> message.string("text")
                .orEmpty()
                .take(MAX_WATCH_TEXT)
                .takeIf { it.isNotEmpty() }
                ?.let { watchClient?.send(WatchMessageType.VOICE_TEXT, it.toByteArray()) }
            "brain_voice_output_audio" -> message.bytes("data")
                ?.takeIf { it.isNotEmpty() }
                ?.let { watchClient?.send(WatchMessageType.VOICE_OUTPUT_PCM, it, interleaveTraffic = true) }
            "brain_voice_error" -> {
                // The error text comes from the error field, then the message field, then a
                // localized fallback.
                val error = message.string("error") ?: message.string("message") ?: getString(R.string.watch_voice_failed)
                failVoice(error)
            }
            "error" -> {
                val error = message.string("error") ?: message.string("message") ?: getString(R.string.watch_voice_failed)
                failVoice(error)
            }
            "brain_voice_stopped" -> closeVoice(sendWatchStop = true)
        }
    }

    override fun onPtyOutput(sid: Int, data: ByteArray) = Unit

    /**
     * Callbacks may arrive on another thread, so the work is posted to the main-thread handler
     * instead of running at once.
     */
    private fun onMainThread(block: () -> Unit) {
        handler.post(block)
    }

    /**
     * Guards run in order: Bluetooth permission, pairing, an existing client, then the backoff
     * deadline unless forced. An unpaired watch stops the service, because there is nothing to
     * connect to.
     */
    private fun connectWatch(force: Boolean = false) {
        if (!hasBluetoothPermission()) {
            updateNotification(getString(R.string.watch_permission_required))
            return
        }
        val settings = WatchSettingsStore.load(this)
        if (!settings.paired) {
            stopSelf()
            return
        }
        if (watchClient != null) return
        // Example: with reconnectDueAt at 10,000 ms of elapsed realtime and the clock at 8,000, an
        // unforced call returns and lets the scheduled reconnect run instead.
        if (!force && reconnectDueAt > SystemClock.elapsedRealtime()) return
        // A forced sync skips the backoff wait; either way the pending
        // reconnect is dropped so only one connection attempt runs.
        handler.removeCallbacks(reconnect)
        reconnectDueAt = 0L
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        // getRemoteDevice throws on a malformed address; runCatching turns that into null, which
        // is reported as disconnected.
        val device = runCatching { adapter?.getRemoteDevice(settings.deviceAddress) }.getOrNull()
        if (device == null) {
            updateNotification(getString(R.string.watch_disconnected))
            return
        }
        watchClient = WatchBleClient(this, device, this).also { it.connect() }
    }

    /**
     * Each call asks the backoff for the next delay, and onWatchReady resets it. Removing the
     * earlier callback keeps only one reconnect queued.
     */
    private fun scheduleReconnect() {
        val delay = reconnectBackoff.nextDelayMillis()
        reconnectDueAt = SystemClock.elapsedRealtime() + delay
        handler.removeCallbacks(reconnect)
        handler.postDelayed(reconnect, delay)
    }

    /**
     * Builds the provisioning payload from the current app settings, the chosen transport and the
     * link MTU. A null client counts as a failed send.
     */
    private fun provisionCurrentProfile() {
        if (!watchReady) return
        val next = SettingsStore.load(this)
        val selected = WatchSettingsStore.load(this).transport
        // Fall back to the default BLE ATT MTU when no link is up.
        val negotiatedMtu = watchClient?.negotiatedAttMtu ?: WatchProvisioning.DEFAULT_ATT_MTU
        val provisioning = WatchProvisioning.current(next, selected, negotiatedMtu)
        val sent = watchClient?.send(
            WatchMessageType.PROVISION,
            provisioning.encode(),
        ) == true
        if (sent) updateNotification(getString(R.string.watch_syncing_profile)) else updateNotification(getString(R.string.watch_sync_failed))
    }

    /**
     * Payload is the UTF-8 profile key the watch stored. An empty key is taken as an
     * acknowledgement of the current profile. After a match, the queued notifications are flushed
     * and the activity and daily snapshots are sent.
     */
    private fun onProfileProvisioned(payload: ByteArray) {
        val next = SettingsStore.load(this)
        val provisionedProfileKey = String(payload, Charsets.UTF_8)
        // An acknowledgement for another profile triggers a fresh provisioning.
        if (provisionedProfileKey.isNotEmpty() && provisionedProfileKey != next.profileKey) {
            provisionCurrentProfile()
            return
        }
        updateNotification(getString(R.string.watch_ready_with_profile, next.displayName))
        flushNotifications()
        sendActivitySnapshot(rideTracker?.snapshot() ?: idleActivity())
        syncDailySnapshot()
    }

    /**
     * Empty payloads are ignored. Example: with 8 entries queued, the oldest is removed before the
     * new one is appended, so the queue holds 8 again. The payload is also saved to the stored
     * history.
     */
    private fun enqueueNotification(payload: ByteArray) {
        if (payload.isEmpty()) return
        // Keep only the newest completions.
        while (pendingNotifications.size >= MAX_PENDING_NOTIFICATIONS) {
            pendingNotifications.removeFirst()
        }
        pendingNotifications.addLast(payload)
        saveNotificationHistory(payload)
    }

    /**
     * Sends oldest first and removes an entry only after its send succeeds. It stops at the first
     * failure, so order is kept and the rest wait for the next flush.
     */
    private fun flushNotifications() {
        if (!watchReady) return
        while (pendingNotifications.isNotEmpty()) {
            val payload = pendingNotifications.first()
            if (watchClient?.send(WatchMessageType.AGENT_NOTIFICATION, payload) == true) {
                pendingNotifications.removeFirst()
            } else {
                return
            }
        }
    }

    private fun flushWorkSnapshot() {
        if (!watchReady) return
        pendingWork?.let { payload ->
            watchClient?.send(WatchMessageType.WORK_SNAPSHOT, payload)
        }
    }

    private fun flushNavigation() {
        if (!watchReady) return
        pendingNavigation?.let { payload ->
            if (watchClient?.send(WatchMessageType.NAVIGATION_CUE, payload) == true) {
                pendingNavigation = null
            }
        }
    }

    /**
     * Works on the stored history, not the in-memory queue. A stored entry with the same hostId,
     * sessionId and completedAt as the new payload is replaced rather than duplicated, and a
     * payload that cannot be decoded is appended without this check.
     */
    private fun saveNotificationHistory(payload: ByteArray) {
        val retained = loadNotificationHistory().toMutableList()
        val next = runCatching { WatchNotificationPayload.decode(payload) }.getOrNull()
        if (next != null) retained.removeAll { old ->
            runCatching { WatchNotificationPayload.decode(old) }.getOrNull().let {
                it != null && it.hostId == next.hostId && it.sessionId == next.sessionId && it.completedAt == next.completedAt
            }
        }
        retained += payload
        // Example: 8 retained entries plus a new one makes 9, and the oldest at index 0 is
        // removed, leaving 8.
        while (retained.size > MAX_PENDING_NOTIFICATIONS) retained.removeAt(0)
        getSharedPreferences(HISTORY_STORE, MODE_PRIVATE).edit().apply {
            putInt("count", retained.size)
            // Every slot from 0 to 7 is rewritten or removed, so slots beyond the new count never
            // keep stale entries.
            for (index in 0 until MAX_PENDING_NOTIFICATIONS) {
                if (index < retained.size) putString("notification:$index", Base64.encodeToString(retained[index], Base64.NO_WRAP))
                else remove("notification:$index")
            }
        }.apply()
    }

    /**
     * The stored count is clamped to 0..8. Missing slots and slots whose Base64 cannot be decoded
     * are skipped, so the list can be shorter than the count.
     */
    private fun loadNotificationHistory(): List<ByteArray> {
        val preferences = getSharedPreferences(HISTORY_STORE, MODE_PRIVATE)
        val count = preferences.getInt("count", 0).coerceIn(0, MAX_PENDING_NOTIFICATIONS)
        return (0 until count).mapNotNull { index -> preferences.getString("notification:$index", null)?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() } }
    }

    /**
     * Stored next to the notification history so a restarted service can send the snapshot again
     * from onCreate.
     */
    private fun saveWorkSnapshot(payload: ByteArray) {
        getSharedPreferences(HISTORY_STORE, MODE_PRIVATE).edit()
            .putString("work", Base64.encodeToString(payload, Base64.NO_WRAP))
            .apply()
    }

    private fun loadWorkSnapshot(): ByteArray? =
        getSharedPreferences(HISTORY_STORE, MODE_PRIVATE).getString("work", null)
            ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }

    /**
     * Unknown actions are ignored. "lap" only re-sends the current snapshot, and resume and pause
     * do nothing when no ride exists.
     */
    private fun handleActivityAction(action: WatchAction) {
        when (action.action) {
            "start" -> startRide()
            "resume" -> rideTracker?.resume()
            "pause" -> rideTracker?.pause()
            "lap" -> sendActivitySnapshot(rideTracker?.snapshot() ?: idleActivity())
            "stop" -> stopRide(discard = false)
            "discard" -> stopRide(discard = true)
        }
    }

    /**
     * Without fine location the ride does not start, and the watch receives an idle snapshot whose
     * label shows the permission message.
     */
    private fun startRide() {
        if (!hasLocationPermission()) {
            updateNotification(getString(R.string.watch_location_permission_required))
            sendActivitySnapshot(idleActivity().copy(label = getString(R.string.watch_location_permission_required)))
            return
        }
        // The ride also needs the location foreground service type.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(getString(R.string.watch_ride_active)), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Replace any ride that is already being tracked.
        rideTracker?.stop()
        // The tracker pushes each new snapshot to the watch through sendActivitySnapshot.
        rideTracker = WatchRideTracker(this, ::sendActivitySnapshot).also { it.start() }

        // Feed heart rate and cadence from the fitness sensors into the ride.
        fitnessSensors?.stop()
        fitnessSensors = WatchFitnessSensorClient(this) { heartRate, cadence ->
            rideTracker?.updateFitnessSensors(heartRate, cadence)
        }.also { it.start() }
    }

    /**
     * Sensors stop first so no sensor reading reaches the tracker while it is being stopped.
     * discard is passed through to the tracker.
     */
    private fun stopRide(discard: Boolean) {
        fitnessSensors?.stop()
        fitnessSensors = null
        rideTracker?.stop(discard = discard)
        rideTracker = null
    }

    /**
     * A null watch client skips the send, but an active ride still updates the notification.
     * Example: 12,345 meters is shown as 12.345 km.
     */
    private fun sendActivitySnapshot(activity: WatchActivitySnapshot) {
        watchClient?.send(WatchMessageType.ACTIVITY_SNAPSHOT, activity.encode())
        if (activity.active) updateNotification(getString(R.string.watch_ride_distance, activity.distanceMeters / 1000.0))
    }

    /**
     * Snapshot with every field zero and no ride running, used when no tracker exists.
     */
    private fun idleActivity(): WatchActivitySnapshot = WatchActivitySnapshot(
        active = false,
        paused = false,
        elapsedSeconds = 0L,
        distanceMeters = 0,
        speedCentiKph = 0,
        gpsAccuracyDecimeters = 0,
        elevationDecimeters = 0,
    )

    /**
     * Unknown actions are ignored. After a do-not-disturb toggle the daily snapshot is sent again
     * so the watch shows the new state.
     */
    private fun handlePhoneAction(action: WatchAction) {
        when (action.action) {
            "approve", "continue", "open" -> openWorkSession(action.hostId, action.sessionId)
            "later" -> getSharedPreferences("watch_work", MODE_PRIVATE).edit().putLong("later:${action.hostId}:${action.sessionId}", System.currentTimeMillis() + 30 * 60 * 1000).apply()
            "camera" -> runCatching { startActivity(Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            "find_phone" -> ringPhone()
            "alarm" -> runCatching { startActivity(Intent(AlarmClock.ACTION_SET_ALARM).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            "timer_10m" -> startTimer(10 * 60 * 1000L)
            "toggle_dnd" -> toggleDoNotDisturb()
            "music_play_pause" -> dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            "music_next" -> dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
        }
        if (action.action == "toggle_dnd") syncDailySnapshot()
    }

    /**
     * Any ringing tone is stopped first, so only one plays. The delayed stop after 15 seconds
     * compares identity, so an older stop cannot end a newer ring.
     */
    private fun ringPhone() {
        activeRingtone?.stop()
        val ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        activeRingtone = ringtone
        ringtone.play()
        handler.postDelayed({
            // Only stop the ringtone if a newer one has not replaced it.
            if (activeRingtone === ringtone) {
                if (ringtone.isPlaying) ringtone.stop()
                activeRingtone = null
            }
        }, 15_000)
    }

    /**
     * Only one timer exists; a new request cancels the running one. When it finishes it rings the
     * phone and sends a navigation cue of kind "timer" with the completion text.
     */
    private fun startTimer(durationMillis: Long) {
        timer?.cancel()
        timer = object : CountDownTimer(durationMillis, 1_000) {
            override fun onTick(millisUntilFinished: Long) = Unit
            override fun onFinish() {
                ringPhone()
                watchClient?.send(WatchMessageType.NAVIGATION_CUE, WatchNavigationCue(0, getString(R.string.watch_timer_complete), "timer").encode())
            }
        }.also { it.start() }
    }

    /**
     * Without notification-policy access the settings screen is opened and nothing changes.
     * Otherwise any filter other than ALL counts as enabled: PRIORITY or NONE becomes ALL, and ALL
     * becomes PRIORITY.
     */
    private fun toggleDoNotDisturb() {
        val manager = getSystemService(NotificationManager::class.java)
        if (!manager.isNotificationPolicyAccessGranted) {
            updateNotification(getString(R.string.watch_dnd_permission_required))
            runCatching { startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        val enabled = manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        manager.setInterruptionFilter(if (enabled) NotificationManager.INTERRUPTION_FILTER_ALL else NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    }

    /**
     * A down event followed by an up event forms one full key press for the active media session.
     */
    private fun dispatchMediaKey(keyCode: Int) {
        val audio = getSystemService(AudioManager::class.java)
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /**
     * Blank session ids are ignored and a blank host id is passed as null. FLAG_ACTIVITY_NEW_TASK
     * is required to start an activity from a service context.
     */
    private fun openWorkSession(hostId: String, sessionId: String) {
        if (sessionId.isNotBlank()) startActivity(TerminalActivity.attachIntent(this, sessionId, displayName = "NorroVel", isHerdr = sessionId.startsWith("herdr:"), hostId = hostId.ifBlank { null }).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Calendar and weather lookups may block on I/O, so they run on the background thread. Only
     * the finished send is posted back to the main thread, where watchClient is read.
     */
    private fun syncDailySnapshot() {
        if (!watchReady) return
        background.execute {
            val agenda = nextAgenda()
            val weather = currentWeather()
            val dnd = getSystemService(NotificationManager::class.java).currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
            val snapshot = WatchDailySnapshot(
                temperatureDeciC = weather.first,
                weather = weather.second,
                agendaTitle = agenda.first,
                agendaAt = agenda.second,
                doNotDisturb = dnd,
            )
            handler.post { watchClient?.send(WatchMessageType.DAILY_SNAPSHOT, snapshot.encode()) }
        }
    }

    /**
     * Looks 48 hours ahead, 172,800,000 ms, and returns the earliest instance by begin time. An
     * empty title with time 0 means no event or a failed query, and a missing permission returns a
     * fixed label with time 0.
     */
    private fun nextAgenda(): Pair<String, Long> {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return "日历未授权" to 0L
        val now = System.currentTimeMillis()
        val end = now + 48 * 60 * 60 * 1000L
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().appendPath(now.toString()).appendPath(end.toString()).build()
        return runCatching {
            contentResolver.query(uri, arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN), null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0).orEmpty() to cursor.getLong(1) else "" to 0L
            } ?: ("" to 0L)
        }.getOrDefault("" to 0L)
    }

    /**
     * Returns temperature in tenths of a degree with a label. A cached value younger than 30
     * minutes is reused, and a negative age, such as after a clock change, forces a new fetch.
     */
    private fun currentWeather(): Pair<Int, String> {
        if (!hasLocationPermission()) return 0 to "天气需定位"
        val now = System.currentTimeMillis()
        val cache = getSharedPreferences(WEATHER_STORE, MODE_PRIVATE)
        val fetchedAt = cache.getLong("fetchedAt", 0)
        if (cache.contains("temperature") && now - fetchedAt in 0..WEATHER_CACHE_MS) {
            return cache.getInt("temperature", 0) to cache.getString("label", "").orEmpty()
        }
        val manager = getSystemService(LocationManager::class.java)
        // Takes the newest last-known fix from GPS or network that is at most 6 hours old; no such
        // fix returns a fixed label instead of a request.
        val freshLocation = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
        }.filter { now - it.time in 0..MAX_WEATHER_LOCATION_AGE_MS }.maxByOrNull { it.time }
        val location = freshLocation ?: return 0 to "天气待定位"
        return runCatching {
            val url = URL("https://api.open-meteo.com/v1/forecast?latitude=${location.latitude}&longitude=${location.longitude}&current=temperature_2m,weather_code")
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.setRequestProperty("User-Agent", "NorroVel-Android")
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val current = JSONObject(body).getJSONObject("current")
                // Example: 21.37 degrees becomes 213, because toInt truncates toward zero.
                val temperature = (current.getDouble("temperature_2m") * 10).toInt()
                val label = weatherLabel(current.getInt("weather_code"))
                // The cache is written only after a full successful parse; any network or JSON
                // failure falls through to a fixed label with 0.
                cache.edit().putInt("temperature", temperature).putString("label", label).putLong("fetchedAt", now).apply()
                temperature to label
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(0 to "天气暂不可用")
    }

    /**
     * Groups the numeric weather codes from the forecast response into a few short labels, and any
     * code not listed gets the last label.
     */
    private fun weatherLabel(code: Int): String = when (code) {
        0 -> "晴"
        1, 2 -> "少云"
        3 -> "阴"
        45, 48 -> "雾"
        in 51..67, in 80..82 -> "雨"
        in 71..77, in 85..86 -> "雪"
        in 95..99 -> "雷雨"
        else -> "多云"
    }

    /**
     * These three fields are touched only on the main thread: by action handlers, handler posts
     * and timer callbacks.
     */
    private var rideTracker: WatchRideTracker? = null
    private var timer: CountDownTimer? = null
    private var activeRingtone: Ringtone? = null

    /**
     * Voice is refused on the Wi-Fi transport. Any earlier session is closed before a new request
     * id is made, and invalid settings end the session at once through failVoice.
     */
    private fun startVoice() {
        val watch = WatchSettingsStore.load(this)
        if (watch.transport == WatchTransport.WIFI) {
            // Voice is not started while the watch uses Wi-Fi.
            sendWatchStatus("wifi")
            return
        }
        closeVoice(sendWatchStop = false)
        watchClient?.setVoiceStreaming(true)
        voiceRequestId = "watch-" + UUID.randomUUID()
        voiceReady = false
        sendWatchStatus("connecting")
        val settings = SettingsStore.load(this)
        settings.validationError()?.let {
            failVoice(it)
            return
        }
        // Connection states are tied to the session that created the client, so a late report
        // from an earlier client is dropped.
        val requestId = voiceRequestId
        // The wrapper forwards every callback to this service, except connection states, which
        // only pass while this request is still the active one.
        hostClient = NorrovelClient(settings, object : NorrovelClient.Listener by this {
            override fun onConnectionState(state: ConnectionState) = onMainThread {
                if (voiceRequestId == requestId) connectionStateChanged(state)
            }
        }).also { it.connect() }
    }

    /**
     * Blank statuses are not sent; the text is cut to 64 characters before UTF-8 encoding.
     */
    private fun sendWatchStatus(status: String) {
        if (status.isNotBlank()) watchClient?.send(WatchMessageType.VOICE_STATUS, status.take(64).toByteArray(Charsets.UTF_8))
    }

    /**
     * Sends an error status of at most 120 characters from the message, then closes the session
     * and tells the watch to stop.
     */
    private fun failVoice(message: String) {
        watchClient?.send(WatchMessageType.VOICE_STATUS, "error:${message.take(120)}".toByteArray(Charsets.UTF_8))
        closeVoice(sendWatchStop = true)
    }

    private fun closeVoice(sendWatchStop: Boolean) {
        val requestId = voiceRequestId
        // The stop control goes out only when a request was active, and before the host client is
        // disconnected. The field is cleared first, so a Disconnected report from inside
        // disconnect() cannot reach this client again through failVoice.
        if (requestId != null) hostClient?.sendControl("t" to "brain_voice_stop", "requestId" to requestId)
        // The field is read and set to null before disconnect() runs on the old client.
        hostClient.also { hostClient = null }?.disconnect()
        voiceRequestId = null
        voiceReady = false
        if (sendWatchStop) watchClient?.send(WatchMessageType.VOICE_STOP)
        // Streaming is only switched off when a voice request was active.
        if (requestId != null) watchClient?.setVoiceStreaming(false)
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31, so older releases pass.
     */
    private fun hasBluetoothPermission(): Boolean = Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private fun hasLocationPermission(): Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Notification channels exist only from API 26. Low importance keeps the ongoing status
     * notification from making a sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) return
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.watch_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * Tapping the notification opens the watch settings screen; FLAG_IMMUTABLE is required for
     * PendingIntents from API 31.
     */
    private fun notification(text: String): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.status_dot_active)
        .setContentTitle(getString(R.string.watch_notification_title))
        .setContentText(text)
        .setOngoing(true)
        .setSilent(true)
        .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, WatchSettingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .build()

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification text instead of posting a new
     * one.
     */
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    private fun publishWatchState() {
        // setPackage limits the broadcast to receivers inside this app.
        sendBroadcast(Intent(ACTION_WATCH_STATE_CHANGED).setPackage(packageName))
    }

    /**
     * The companion helpers return early for an unpaired watch, so no service start happens
     * without a pairing.
     */
    companion object {
        private const val CHANNEL_ID = "norrovel_watch"
        private const val NOTIFICATION_ID = 4307
        private const val HISTORY_STORE = "watch_history"
        private const val WEATHER_STORE = "watch_weather"
        private const val WEATHER_CACHE_MS = 30 * 60 * 1000L
        private const val MAX_WEATHER_LOCATION_AGE_MS = 6 * 60 * 60 * 1000L
        private const val MAX_PENDING_NOTIFICATIONS = 8
        private const val MAX_WATCH_TEXT = 1024
        const val ACTION_WATCH_STATE_CHANGED = "com.norrovel.android.watch.STATE_CHANGED"
        private const val ACTION_SYNC = "com.norrovel.android.watch.SYNC"
        private const val ACTION_STOP = "com.norrovel.android.watch.STOP"
        private const val ACTION_NOTIFY = "com.norrovel.android.watch.NOTIFY"
        private const val EXTRA_NOTIFICATION = "notification"
        private const val ACTION_WORK = "com.norrovel.android.watch.WORK"
        private const val EXTRA_WORK = "work"
        private const val ACTION_NAVIGATION = "com.norrovel.android.watch.NAVIGATION"
        private const val EXTRA_NAVIGATION = "navigation"

        /**
         * startForegroundService exists only from API 26; older releases use startService.
         */
        fun sync(context: Context) {
            if (!WatchSettingsStore.load(context).paired) return
            val intent = Intent(context, WatchGatewayService::class.java).setAction(ACTION_SYNC)
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }

        /**
         * Uses startService because the STOP action calls stopSelf at once instead of promoting
         * the service.
         */
        fun stopAndForget(context: Context) {
            context.startService(Intent(context, WatchGatewayService::class.java).setAction(ACTION_STOP))
        }

        /**
         * The notification payload is encoded into the intent, and the service queues and stores
         * it before trying delivery.
         */
        fun pushCompletion(context: Context, payload: WatchNotificationPayload) {
            if (!WatchSettingsStore.load(context).paired) return
            val intent = Intent(context, WatchGatewayService::class.java)
                .setAction(ACTION_NOTIFY)
                .putExtra(EXTRA_NOTIFICATION, payload.encode())
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * The service keeps only the newest work snapshot and saves it so a later connection can
         * send it.
         */
        internal fun pushWork(context: Context, payload: WatchWorkSnapshot) {
            if (!WatchSettingsStore.load(context).paired) return
            val intent = Intent(context, WatchGatewayService::class.java)
                .setAction(ACTION_WORK)
                .putExtra(EXTRA_WORK, payload.encode())
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * A newer cue replaces any cue that has not been delivered yet.
         */
        fun pushNavigation(context: Context, cue: WatchNavigationCue) {
            if (!WatchSettingsStore.load(context).paired) return
            val intent = Intent(context, WatchGatewayService::class.java)
                .setAction(ACTION_NAVIGATION)
                .putExtra(EXTRA_NAVIGATION, cue.encode())
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
