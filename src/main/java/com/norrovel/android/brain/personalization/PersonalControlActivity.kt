/*
 * Shows the personal voice-control learning state: consent switches, the model version, a paged
 * list of recorded observations with yes/no/skip feedback per head, and a sync with the host. All
 * store reads and writes run on one background executor, and each result returns to the main
 * thread, which redraws the screen. A sync connects a NorrovelClient, registers as a peer and asks
 * for a brain snapshot. A snapshot result from a capable host makes it send the store's request,
 * and a voice_learning_result with the matching id applies or acknowledges the outcome. pending
 * gates every callback, and a 15 second timeout, a connection failure or onStop ends the sync.
 */
package com.norrovel.android.brain.personalization

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.norrovel.android.R
import com.norrovel.android.brain.VoiceSettingsStore
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.peer.AndroidPeerIdentity
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.ui.applyWindowInsets
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

class PersonalControlActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var store: PersonalControlStore
    private lateinit var status: TextView
    private lateinit var content: LinearLayout
    /**
     * The single thread runs store calls in submission order, so a render queued after a write
     * reads the written state.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only between onStart and onStop; every main-thread callback checks it so late results
     * never touch views or start syncs.
     */
    private var active = false
    private var client: NorrovelClient? = null
    /**
     * Id of the sync in flight; non-null means a sync is running, and incoming results are matched
     * against it.
     */
    private var pending: String? = null
    /**
     * Set when a store change succeeds during a running sync, so one more sync follows when that
     * one finishes.
     */
    private var resyncNeeded = false
    /**
     * Makes the request go out at most once per sync, even if several snapshot results arrive.
     */
    private var syncSent = false
    /**
     * Zero-based index of the 20-observation page shown; render clamps it to the current list
     * size.
     */
    private var page = 0
    private val timeout = Runnable { finishSync(R.string.voice_learning_timeout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = PersonalControlStore(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(MaterialToolbar(this).apply {
            setTitle(R.string.voice_learning_title)
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
        })
        status = TextView(this).apply {
            setPadding(24, 8, 24, 8)
            setText(R.string.voice_learning_shadow)
        }
        root.addView(status)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 0, 24, 24)
        }
        // Width -1 matches the parent; height 0 with weight 1 lets the scroll view fill the space
        // below the toolbar and status.
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        applyWindowInsets(root)
    }

    override fun onStart() { super.onStart(); active = true; render() }
    /**
     * Clears pending directly rather than through finishSync, so no status is shown and
     * resyncNeeded keeps its value for the next sync.
     */
    override fun onStop() { active = false; pending = null; handler.removeCallbacks(timeout); client?.disconnect(); client = null; super.onStop() }
    override fun onDestroy() { executor.shutdown(); super.onDestroy() }

    /**
     * Runs a store change off the main thread, then redraws; on success it syncs at once or, if a
     * sync is in flight, marks one to follow.
     */
    private fun work(action: () -> Unit) {
        executor.execute {
            val result = runCatching(action)
            runOnUiThread {
                if (!active) return@runOnUiThread
                if (result.isFailure) status.setText(R.string.voice_learning_failed)
                render()
                // A change made while a sync is running is pushed once that sync finishes.
                if (result.isSuccess) if (pending != null) resyncNeeded = true else sync()
            }
        }
    }

    private fun render() {
        executor.execute {
            // Snapshot and model are read in one task, so both reflect the same queued writes.
            val result = runCatching { store.snapshot() to store.model() }
            runOnUiThread {
                if (!active) return@runOnUiThread
                val (snapshot, model) = result.getOrElse {
                    status.setText(R.string.voice_learning_failed); return@runOnUiThread
                }
                content.removeAllViews()
                content.addView(TextView(this).apply { setText(R.string.voice_learning_detail) })
                // This switch writes its setting directly on the main thread, not through work, so
                // toggling it neither redraws nor syncs.
                val voiceSettings = VoiceSettingsStore(this)
                content.addView(MaterialSwitch(this).apply {
                    setText(R.string.voice_learning_adaptive)
                    isChecked = voiceSettings.load().adaptiveTurnControl
                    setOnCheckedChangeListener { _, enabled ->
                        voiceSettings.setAdaptiveTurnControl(enabled)
                    }
                })
                content.addView(MaterialSwitch(this).apply {
                    setText(R.string.voice_boundary_learning)
                    isChecked = snapshot.getBoolean("enabled")
                    // isChecked is set before the listener is attached, so drawing the initial
                    // state does not trigger a store write.
                    setOnCheckedChangeListener { _, enabled -> work { store.consent(enabled) } }
                })
                content.addView(MaterialSwitch(this).apply {
                    setText(R.string.voice_learning_context_consent)
                    isChecked = snapshot.optBoolean("contextConsent")
                    setOnCheckedChangeListener { _, enabled -> work { store.contextConsent(enabled) } }
                })
                val assist = snapshot.optJSONObject("assist")
                // Shown only when the snapshot has an assist object; missing fields fall back to 0
                // or empty through the opt getters.
                if (assist != null) content.addView(TextView(this).apply { setText(getString(R.string.voice_learning_assist_status, assist.optInt("examples"), assist.optLong("trainingMs"), snapshot.optString("assistHost"), assist.optInt("rules"))) })
                content.addView(TextView(this).apply {
                    setText(getString(R.string.voice_learning_version, model.version.take(22), model.samples))
                })
                button(content, R.string.voice_learning_sync) { sync() }
                // The status set here stays until work's follow-up sync replaces it with the
                // syncing and then the final message.
                button(content, R.string.voice_learning_revoke) { work { store.consent(false) }; status.setText(R.string.voice_learning_revoke_pending) }
                val feedback = PersonalControlStore.objects(snapshot.getJSONArray("feedback"))
                // Observations are listed in reverse of their stored order.
                val observations = PersonalControlStore.objects(snapshot.getJSONArray("observations")).asReversed()
                if (observations.isEmpty()) content.addView(TextView(this).apply { setText(R.string.voice_boundary_samples_empty) })
                // Kotlin integer division truncates: 45 observations give a last page of 44/20 =
                // 2; none give -1/20 = 0. A page left out of range after a deletion snaps back.
                page = page.coerceIn(0, ((observations.size - 1) / 20).coerceAtLeast(0))
                if (page > 0) button(content, R.string.voice_learning_previous) { page--; render() }
                // Next appears only when items remain: with 45 items, page 1 shows it (40 < 45),
                // page 2 does not (60).
                if ((page + 1) * 20 < observations.size) button(content, R.string.voice_learning_next) { page++; render() }
                for (observation in observations.drop(page * 20).take(20)) {
                    val id = observation.getString("id")
                    val values = PersonalControlStore.numbers(observation.getJSONArray("features"))
                    if (observation.has("text")) content.addView(TextView(this).apply {
                        setPadding(0, 16, 0, 0)
                        // Context and text are joined with an arrow, and blank parts are dropped,
                        // so a missing context shows the text alone.
                        text = listOf(observation.optString("context"), observation.getString("text")).filter { it.isNotBlank() }.joinToString("\n→ ")
                    })
                    content.addView(TextView(this).apply {
                        setPadding(0, 24, 0, 4)
                        // Probabilities become whole percents by truncation, e.g. 0.876 shows 87.
                        text = getString(R.string.voice_learning_observation, DateFormat.getDateTimeInstance().format(Date(observation.getLong("at"))), (model.probability("addressed", values) * 100).toInt(), (model.probability("finished", values) * 100).toInt())
                    })
                    for ((head, resId) in listOf("addressed" to R.string.voice_learning_addressed, "finished" to R.string.voice_learning_finished)) {
                        content.addView(TextView(this).apply { setText(resId) })
                        // No matching feedback gives null, which checks the Skip button because
                        // null == null.
                        val label = feedback.firstOrNull { it.getString("observation") == id && it.getString("head") == head }?.getInt("label")
                        val row = LinearLayout(this)
                        listOf(1 to R.string.voice_learning_yes, 0 to R.string.voice_learning_no, null to R.string.voice_learning_skip).forEach { (value, textRes) ->
                            row.addView(MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                                setText(textRes); isCheckable = true; isChecked = label == value
                                // Skip passes null as the label value to the store.
                                setOnClickListener { work { store.label(id, head, value) } }
                            }, LinearLayout.LayoutParams(0, -2, 1f))
                        }
                        content.addView(row)
                    }
                    button(content, R.string.voice_boundary_delete) { work { store.delete(id) }; status.setText(R.string.voice_learning_revoke_pending) }
                }
            }
        }
    }

    private fun button(parent: LinearLayout, title: Int, action: () -> Unit) {
        parent.addView(MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            setText(title); setOnClickListener { action() }
        })
    }

    private fun sync() {
        // Only one sync runs at a time; a request made while one is in flight is dropped here, and
        // work marks resyncNeeded instead.
        if (pending != null) return
        val settings = SettingsStore.load(this)
        // With invalid settings no connection is tried and pending stays null.
        if (settings.validationError() != null) { status.setText(R.string.voice_learning_failed); return }
        pending = UUID.randomUUID().toString(); syncSent = false
        status.setText(R.string.voice_learning_syncing)
        handler.postDelayed(timeout, 15_000L)
        client = NorrovelClient(settings, this).also { it.connect() }
    }

    /**
     * Registers as a control-only manager peer, then requests the snapshot whose result drives
     * onControl.
     */
    override fun onReady(client: NorrovelClient) {
        client.sendControl(
            "t" to "peer_register",
            "deviceId" to AndroidPeerIdentity.deviceId(this),
            "platform" to "android", "name" to AndroidPeerIdentity.displayName(),
            "role" to "manager", "capabilities" to listOf("voice.personalization", "peer.control-only")
        )
        client.sendControl("t" to "brain_snapshot")
    }

    override fun onControl(message: ControlMessage) {
        runOnUiThread {
            // Messages are dropped when no sync is in flight or the screen is stopped.
            if (!active || pending == null) return@runOnUiThread
            if (message.type == "brain_snapshot_result") {
                if (syncSent) return@runOnUiThread
                // The host must support voice learning protocol version 2 or newer.
                if ((message.int("voiceLearning") ?: 0) < 2) { finishSync(R.string.voice_learning_host_old); return@runOnUiThread }
                val requestId = pending ?: return@runOnUiThread
                // Set before the request is built in the background, so a second snapshot result
                // arriving meanwhile is ignored.
                syncSent = true
                executor.execute {
                    val request = runCatching { store.request(requestId) }
                    runOnUiThread {
                        // A timeout, failure or newer sync during the build changes pending, and
                        // the stale request is discarded.
                        if (pending != requestId || !active) return@runOnUiThread
                        val payload = request.getOrNull()
                        // The request's map entries are spread as key-value pairs; a null payload
                        // or a false send return ends the sync as failed.
                        if (payload == null || client?.sendControl(*payload.entries.map { it.key to it.value }.toTypedArray()) != true) finishSync(R.string.voice_learning_failed)
                    }
                }
            }
            if (message.type == "voice_learning_result" && message.string("requestId") == pending) {
                val requestId = pending
                executor.execute {
                    val ok = runCatching {
                        // completed applies the host model at its revision; revoked counts only if
                        // that revision equals the stored one; any other status fails. The
                        // acknowledgement with host id, revision and optional assist map is
                        // recorded only on success, and any exception yields false.
                        if (when (message.string("status")) {
                                "completed" -> store.applyHost(
                                    ControlModel.wireRevision(message.fields["revision"]),
                                    message.fields["model"] as Map<*, *>
                                )
                                "revoked" -> ControlModel.wireRevision(message.fields["revision"]) == store.snapshot().getLong("revision")
                                else -> false
                            }) store.acknowledge(
                                SettingsStore.load(this).hostId,
                                ControlModel.wireRevision(message.fields["revision"]),
                                message.fields["assist"] as? Map<*, *>
                            ) else false
                    }.getOrDefault(false)
                    runOnUiThread {
                        if (!active || pending != requestId) return@runOnUiThread
                        finishSync(if (ok) R.string.voice_learning_synced else R.string.voice_learning_failed)
                        // Redrawn after finishing so the new model version and probabilities are
                        // shown.
                        render()
                    }
                }
            }
        }
    }
    /**
     * Always drops the timer, id and connection; the message and the follow-up sync 200 ms later
     * apply only while active, and the sync rechecks active when it runs.
     */
    private fun finishSync(message: Int) { handler.removeCallbacks(timeout); pending = null; client?.disconnect(); client = null; if (active) status.setText(message); if (active && resyncNeeded) { resyncNeeded = false; handler.postDelayed({ if (active) sync() }, 200L) } }
    /**
     * Only a Failed state ends a running sync; other states are ignored.
     */
    override fun onConnectionState(state: ConnectionState) { if (state is ConnectionState.Failed) runOnUiThread { if (pending != null) finishSync(R.string.voice_learning_failed) } }
    /**
     * Terminal output does not apply to this screen and is ignored.
     */
    override fun onPtyOutput(sid: Int, data: ByteArray) = Unit
}
