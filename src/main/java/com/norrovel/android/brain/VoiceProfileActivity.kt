/*
 * Holds the voice settings form, the voiceprint enrollment, the permission buttons and the
 * boundary-model download. Settings are loaded from VoiceSettingsStore into the form, and dropdown
 * and tier picks stay in fields until Save writes them. Enrollment runs through record(),
 * startRecording() and beginCapture(). OnDeviceVoiceModels is loaded once on modelExecutor, and a
 * chain of OnDeviceVoiceCapture sessions then adds one embedding each to samples. When the count
 * reaches ENROLLMENT_SAMPLES, the average is stored and recording stops. capture and loading are
 * the shared recording state, and every capture callback moves to the UI thread and ignores itself
 * unless its capture is still current.
 */
package com.norrovel.android.brain

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.norrovel.android.R
import com.norrovel.android.data.TrafficSettings
import com.norrovel.android.databinding.ActivityVoiceProfileBinding
import com.norrovel.android.protocol.BrainModelTier
import com.norrovel.android.protocol.VoiceUsageInfo
import com.norrovel.android.ui.applyWindowInsets
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Voice settings and the enrolled voiceprint. The settings form is saved through
 * VoiceSettingsStore; recording captures ENROLLMENT_SAMPLES utterances on the device and saves
 * the average of their speaker embeddings through VoiceProfileStore. The screen also asks for the
 * app's permissions, manages the boundary samples and the boundary model, and opens the brain
 * tools.
 */
class VoiceProfileActivity : AppCompatActivity() {
    private lateinit var binding: ActivityVoiceProfileBinding
    private lateinit var settingsStore: VoiceSettingsStore
    private lateinit var profileStore: VoiceProfileStore
    /**
     * A single thread, so loading and closing the models run one after another; a close queued in
     * onDestroy waits for a load in progress.
     */
    private val modelExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from modelExecutor so a long download does not hold up model loading.
     */
    private val boundaryExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Loaded on the first recording and reused by later ones; closed in onDestroy.
     */
    private var models: OnDeviceVoiceModels? = null
    private var capture: OnDeviceVoiceCapture? = null
    /**
     * True while the models load; renderProfile counts it as recording. Clearing it tells a
     * pending load that its result is unwanted.
     */
    private var loading = false
    /** The embeddings of the utterances recorded so far for the voiceprint being made. */
    private val samples = mutableListOf<FloatArray>()
    private var boundaryDownloading = false
    /**
     * These fields hold unsaved picks; showSettings replaces the defaults with the stored values.
     */
    private var silentModelTier = BrainModelTier.ADVANCED
    private var playbackRate = VoiceSettingsStore.DEFAULT_PLAYBACK_RATE
    private var provider = VoiceProviderPreference.BAILIAN
    private var interactionMode = VoiceInteractionMode.CONTINUOUS
    private var noiseSensitivity = VoiceNoiseSensitivity.CONSERVATIVE

    /**
     * On grant recording starts directly, the same as a tap when the permission is already held.
     */
    private val microphonePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startRecording()
        else Snackbar.make(binding.root, R.string.brain_microphone_permission, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The permission buttons' runtime requests and settings screens; either way the statuses are
     * read again.
     */
    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { renderPermissions() }
    /**
     * Settings screens return nothing useful, so the statuses are simply read again.
     */
    private val settingsScreen = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { renderPermissions() }

    /** A permission button: its label, whether the app holds the permission, and how to ask. */
    private class PermissionRow(
        val button: MaterialButton,
        val label: Int,
        val granted: () -> Boolean,
        val ask: () -> Unit,
    )

    /**
     * Built in setUpPermissions during onCreate, before onResume first reads it.
     */
    private lateinit var permissionRows: List<PermissionRow>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVoiceProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets(binding.root, true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        settingsStore = VoiceSettingsStore(this)
        profileStore = VoiceProfileStore(this)
        showUsage()
        showSettings(settingsStore.load())
        binding.saveSettingsButton.setOnClickListener { saveSettings() }
        binding.recordButton.setOnClickListener { record() }
        binding.deleteButton.setOnClickListener {
            // Re-rendering updates the record and delete buttons to the profile's new absence.
            profileStore.delete()
            renderProfile()
        }
        binding.silentModelTierButton.setOnClickListener {
            // Steps to the next tier and wraps at the end, so ADVANCED becomes DEEP and DEEP
            // becomes ADVANCED; it is stored only on Save.
            silentModelTier = BrainModelTier.entries[(silentModelTier.ordinal + 1) % BrainModelTier.entries.size]
            renderSilentModelTier()
        }
        binding.boundarySamplesButton.setOnClickListener { showBoundarySamples() }
        binding.boundaryModelButton.setOnClickListener { downloadBoundaryModel() }
        binding.brainToolsButton.setOnClickListener {
            startActivity(Intent(this, BrainToolsActivity::class.java))
        }
        /**
         * Must run before onResume, which renders the rows.
         */
        setUpPermissions()
        renderProfile()
    }

    override fun onResume() {
        super.onResume()
        // Permissions and the boundary model may have changed while another screen was open.
        renderPermissions()
        renderBoundaryModel()
    }

    override fun onStop() {
        // Recording stops with the screen; the samples of an unfinished voiceprint are dropped.
        stopRecording()
        renderProfile()
        super.onStop()
    }

    /**
     * The close is queued behind any load still running, and shutdown() still lets queued work
     * finish. A load that finishes later finds the activity destroyed and closes its own models.
     */
    override fun onDestroy() {
        val loaded = models
        modelExecutor.execute { loaded?.close() }
        modelExecutor.shutdown()
        // Interrupting the download makes install() stop between reads and drop its partial file.
        boundaryExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun showUsage() {
        // Null when the intent carries no usage, which hides both usage lines.
        val usage = intent.usage()
        binding.voiceUsageAmount.visibility = if (usage == null) View.GONE else View.VISIBLE
        binding.voiceUsageDetail.visibility = if (usage == null) View.GONE else View.VISIBLE
        if (usage == null) return
        binding.voiceUsageAmount.text = getString(R.string.voice_usage_amount, usage.estimatedCostCny)
        binding.voiceUsageDetail.text = getString(
            R.string.voice_usage_detail,
            usage.responseCount,
            usage.totalTokens,
            usage.inputAudioSeconds,
            usage.outputAudioSeconds,
        )
    }

    private fun showSettings(settings: VoiceSettings) {
        binding.sendKeywordInput.setText(settings.sendKeyword)
        // Lists are shown one entry per line; saveSettings splits the stop words back with lines()
        // and passes the technical terms as raw text.
        binding.technicalTermsInput.setText(settings.technicalTerms.joinToString("\n"))
        binding.wakeWordInput.setText(settings.wakeWord)
        binding.stopWordsInput.setText(settings.stopWords.joinToString("\n"))
        binding.speakerVerificationSwitch.isChecked = settings.speakerVerificationEnabled
        binding.keepScreenAwakeSwitch.isChecked = settings.keepScreenAwake
        binding.noiseFilterSwitch.isChecked = settings.noiseFilterEnabled
        binding.boundaryLearningSwitch.isChecked = settings.boundaryLearningEnabled
        // The traffic saver lives in TrafficSettings, not in VoiceSettings.
        binding.backgroundTrafficSaver.isChecked = TrafficSettings.enabled(this)
        silentModelTier = settings.silentModelTier
        renderSilentModelTier()
        playbackRate = settings.playbackRate
        provider = settings.provider
        interactionMode = settings.interactionMode
        noiseSensitivity = settings.noiseSensitivity
        // Each playback rate is shown followed by the × sign.
        binding.playbackRateInput.choices(
            VoiceSettingsStore.PLAYBACK_RATES,
            playbackRate,
            { "$it×" },
        ) { playbackRate = it }
        // An exhaustive when, so a new enum value cannot compile until it has a label.
        binding.voiceProviderInput.choices(
            VoiceProviderPreference.entries,
            provider,
            {
                getString(
                    when (it) {
                        VoiceProviderPreference.AUTO -> R.string.voice_provider_auto
                        VoiceProviderPreference.BAILIAN -> R.string.voice_provider_bailian
                        VoiceProviderPreference.VOLCENGINE -> R.string.voice_provider_volcengine
                    }
                )
            },
        ) { provider = it }
        binding.voiceInteractionInput.choices(
            VoiceInteractionMode.entries,
            interactionMode,
            {
                getString(
                    when (it) {
                        VoiceInteractionMode.CONTINUOUS -> R.string.voice_mode_continuous
                        VoiceInteractionMode.WAKE_WORD -> R.string.voice_mode_wake_word
                    }
                )
            },
        ) { interactionMode = it }
        binding.noiseSensitivityInput.choices(
            VoiceNoiseSensitivity.entries,
            noiseSensitivity,
            {
                getString(
                    when (it) {
                        VoiceNoiseSensitivity.CONSERVATIVE -> R.string.voice_noise_sensitivity_conservative
                        VoiceNoiseSensitivity.BALANCED -> R.string.voice_noise_sensitivity_balanced
                        VoiceNoiseSensitivity.SENSITIVE -> R.string.voice_noise_sensitivity_sensitive
                    }
                )
            },
        ) { noiseSensitivity = it }
    }

    private fun renderSilentModelTier() {
        binding.silentModelTierButton.setText(
            when (silentModelTier) {
                BrainModelTier.ADVANCED -> R.string.silent_tier_advanced
                BrainModelTier.DEEP -> R.string.silent_tier_deep
            }
        )
    }

    /** Fills a dropdown with [values] shown through [label], selects [selected] and reports picks. */
    private fun <T> MaterialAutoCompleteTextView.choices(
        values: List<T>,
        selected: T,
        label: (T) -> String,
        onPick: (T) -> Unit,
    ) {
        // Labels keep the order of [values], so a clicked position maps straight back to its
        // value.
        setSimpleItems(values.map(label).toTypedArray())
        // Passing false sets the text without filtering the dropdown's list.
        setText(label(selected), false)
        setOnItemClickListener { _, _, position, _ -> onPick(values[position]) }
    }

    private fun saveSettings() {
        // save() checks every value before writing; a rejected value is reported and nothing is
        // stored.
        val saved = runCatching {
            // A rejected value makes save() throw, which runCatching turns into a failure.
            settingsStore.save(
                sendKeyword = binding.sendKeywordInput.text?.toString().orEmpty(),
                playbackRate = playbackRate,
                provider = provider,
                speakerVerificationEnabled = binding.speakerVerificationSwitch.isChecked,
                technicalTermsText = binding.technicalTermsInput.text?.toString().orEmpty(),
                keepScreenAwake = binding.keepScreenAwakeSwitch.isChecked,
                noiseFilterEnabled = binding.noiseFilterSwitch.isChecked,
                noiseSensitivity = noiseSensitivity,
                interactionMode = interactionMode,
                wakeWord = binding.wakeWordInput.text?.toString().orEmpty(),
                stopWords = binding.stopWordsInput.text?.toString().orEmpty().lines(),
            )
        }
        saved.onSuccess {
            // The settings that save() does not take are written once the form has passed its
            // checks.
            settingsStore.setSilentModelTier(silentModelTier)
            settingsStore.setBoundaryLearningEnabled(binding.boundaryLearningSwitch.isChecked)
            TrafficSettings.setEnabled(this, binding.backgroundTrafficSaver.isChecked)
            // Reloads the form from the store, so it shows what was stored rather than what was
            // typed.
            showSettings(settingsStore.load())
            Snackbar.make(binding.root, R.string.voice_settings_saved, Snackbar.LENGTH_SHORT).show()
        }.onFailure { error ->
            Snackbar.make(binding.root, error.message ?: getString(R.string.voice_profile_save_failed), Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Works as a toggle: a tap while models load or a capture runs cancels it and drops the
     * samples.
     */
    private fun record() {
        if (capture != null || loading) {
            stopRecording()
            renderProfile()
            return
        }
        // Without the microphone permission the launcher's callback continues at startRecording.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        startRecording()
    }

    private fun startRecording() {
        // Every recording starts from zero samples.
        samples.clear()
        // Models loaded earlier are reused without going back to the executor.
        models?.let {
            beginCapture(it)
            return
        }
        loading = true
        renderProfile()
        modelExecutor.execute {
            val loaded = runCatching { OnDeviceVoiceModels(applicationContext) }
            runOnUiThread {
                // The load came back after a cancel or after destroy. Its models are closed on the
                // executor, or directly once onDestroy has shut it down.
                if (!loading || isDestroyed) {
                    loaded.getOrNull()?.let { unused ->
                        if (modelExecutor.isShutdown) unused.close() else modelExecutor.execute { unused.close() }
                    }
                    return@runOnUiThread
                }
                loading = false
                // Stored so later recordings skip the load.
                loaded.onSuccess {
                    models = it
                    beginCapture(it)
                }.onFailure {
                    renderProfile()
                    // Set after renderProfile, which would otherwise overwrite the status.
                    binding.status.setText(R.string.voice_profile_save_failed)
                }
            }
        }
    }

    /**
     * Each capture ends after its first voiceprint; while samples are missing, the next capture
     * starts once the last one has closed.
     */
    private fun beginCapture(loaded: OnDeviceVoiceModels) {
        // Declared before it is built so the listener can compare the current capture with the one
        // it belongs to.
        lateinit var started: OnDeviceVoiceCapture
        // Whether this capture produced an embedding; on close it decides whether another capture
        // follows.
        var sampled = false
        started = OnDeviceVoiceCapture(
            models = loaded,
            profile = null,
            enrollment = true,
            listener = object : OnDeviceVoiceCapture.Listener {
                override fun onSpeechDetected() {
                    runOnUiThread {
                        // The identity check drops callbacks from a capture that was stopped or
                        // replaced.
                        if (capture === started) binding.status.setText(R.string.voice_profile_recording)
                    }
                }

                override fun onAuthorizedSpeechDetected() = Unit

                override fun onAuthorizedAudio(pcm16: ByteArray) = Unit

                // With three samples needed, the first two embeddings only advance the prompt, and
                // the third triggers the average of all three.
                override fun onEnrollmentSample(embedding: FloatArray) {
                    runOnUiThread {
                        if (capture !== started) return@runOnUiThread
                        samples += embedding
                        sampled = true
                        if (samples.size < ENROLLMENT_SAMPLES) {
                            renderProfile()
                            return@runOnUiThread
                        }
                        // Averaged before stopRecording, which clears samples.
                        val voiceprint = VoiceEmbedding.average(samples)
                        // Clears capture first, so the capture's later onCaptureClosed fails its
                        // identity check and starts nothing new.
                        stopRecording()
                        val result = runCatching { profileStore.save(voiceprint) }
                        renderProfile()
                        // renderProfile sets the status first, so a save failure must override it
                        // afterwards.
                        if (result.isFailure) binding.status.setText(R.string.voice_profile_save_failed)
                    }
                }

                override fun onUtteranceCommitted() = Unit

                override fun onVoiceRejected() {
                    runOnUiThread {
                        if (capture === started) binding.status.setText(R.string.voice_profile_too_short)
                    }
                }

                // A capture that ended on its own: if it yielded a sample, a new one starts with
                // the same models and the collected samples. Otherwise the screen returns to idle.
                override fun onCaptureClosed() {
                    runOnUiThread {
                        if (capture !== started) return@runOnUiThread
                        capture = null
                        if (sampled) beginCapture(loaded) else renderProfile()
                    }
                }

                override fun onLevel(level: Float) {
                    runOnUiThread { if (capture === started) binding.voiceLevel.setLevel(level) }
                }

                override fun onError(message: String) {
                    runOnUiThread {
                        if (capture !== started) return@runOnUiThread
                        // Stops the recording and drops the samples, then shows the message after
                        // renderProfile so it is not overwritten.
                        stopRecording()
                        renderProfile()
                        binding.status.text = message
                    }
                }
            },
        )
        // Set before start() so callbacks fired during start already match started.
        capture = started
        // When start() returns false the state is reset and the screen shows idle.
        if (!started.start()) {
            capture = null
            renderProfile()
            return
        }
        renderProfile()
    }

    /**
     * Safe to call when nothing runs. Clearing loading makes a pending model load discard its
     * result.
     */
    private fun stopRecording() {
        loading = false
        samples.clear()
        capture?.stop()
        capture = null
        binding.voiceLevel.clear()
    }

    /**
     * Loading counts as recording. With one sample collected, for example, the prompt reads
     * recording 2 of 3.
     */
    private fun renderProfile() {
        val recording = capture != null || loading
        val saved = profileStore.load() != null
        binding.progress.visibility = if (recording) View.VISIBLE else View.GONE
        if (recording) {
            binding.prompt.text = getString(R.string.voice_profile_record_number, samples.size + 1, ENROLLMENT_SAMPLES)
        } else {
            binding.prompt.setText(R.string.voice_profile_detail)
        }
        binding.voiceLevel.mode = if (recording) VoiceLevelView.Mode.LISTENING else VoiceLevelView.Mode.CONNECTING
        binding.recordButton.setText(
            when {
                recording -> R.string.voice_profile_in_progress
                saved -> R.string.voice_profile_replace
                else -> R.string.voice_profile_record
            }
        )
        // Deleting is blocked while recording and when there is no voiceprint.
        binding.deleteButton.isEnabled = saved && !recording
        binding.status.setText(
            when {
                // Checked before recording, because loading also makes recording true.
                loading -> R.string.voice_profile_loading
                recording -> R.string.voice_profile_listening
                saved -> R.string.voice_profile_ready
                else -> R.string.voice_profile_not_set
            }
        )
    }

    private fun setUpPermissions() {
        // Granted only when every listed permission is held; the calendar row needs both read and
        // write.
        fun runtime(button: MaterialButton, label: Int, vararg permissions: String) = PermissionRow(
            button,
            label,
            {
                permissions.all {
                    ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
                }
            },
            { permissionRequest.launch(arrayOf(*permissions)) },
        )
        // Opens the app's own page of a settings screen. A failed launch is ignored, and the row
        // stays missing.
        fun screen(button: MaterialButton, label: Int, granted: () -> Boolean, action: String) =
            PermissionRow(button, label, granted) {
                runCatching { settingsScreen.launch(Intent(action, Uri.parse("package:$packageName"))) }
            }
        permissionRows = listOf(
            runtime(binding.microphonePermissionButton, R.string.permission_microphone, Manifest.permission.RECORD_AUDIO),
            runtime(binding.cameraPermissionButton, R.string.permission_camera, Manifest.permission.CAMERA),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runtime(binding.photoLibraryPermissionButton, R.string.permission_photos, Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                runtime(binding.photoLibraryPermissionButton, R.string.permission_photos, Manifest.permission.READ_EXTERNAL_STORAGE)
            },
            runtime(
                binding.calendarPermissionButton,
                R.string.permission_calendar,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
            ),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runtime(
                    binding.nearbyPermissionButton,
                    R.string.permission_nearby,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                )
            } else {
                // Before Android 12, finding Bluetooth devices needs the location permission.
                runtime(binding.nearbyPermissionButton, R.string.permission_nearby, Manifest.permission.ACCESS_FINE_LOCATION)
            },
            PermissionRow(
                binding.notificationPermissionButton,
                R.string.permission_notifications,
                { NotificationManagerCompat.from(this).areNotificationsEnabled() },
            ) {
                // Before Android 13 notifications are switched on in the app's settings page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionRequest.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                } else {
                    runCatching {
                        settingsScreen.launch(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        )
                    }
                }
            },
            screen(
                binding.overlayPermissionButton,
                R.string.permission_overlay,
                { Settings.canDrawOverlays(this) },
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            ),
            screen(
                binding.batteryPermissionButton,
                R.string.permission_battery,
                { getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName) },
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            ),
            screen(
                binding.installPermissionButton,
                R.string.permission_install,
                { packageManager.canRequestPackageInstalls() },
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            ),
        )
        // Every row's button asks for its permission; onResume and the result callbacks refresh
        // the labels.
        permissionRows.forEach { row -> row.button.setOnClickListener { row.ask() } }
    }

    private fun renderPermissions() {
        // Each label combines the capability name with its granted or missing status.
        permissionRows.forEach { row ->
            row.button.text = getString(
                R.string.permission_capability_format,
                getString(row.label),
                getString(if (row.granted()) R.string.permission_status_granted else R.string.permission_status_missing),
            )
        }
    }

    /** Lists the stored samples, newest first; tapping one offers to delete it. */
    private fun showBoundarySamples() {
        val store = VoiceBoundaryLearningStore(this)
        // An unreadable store or a malformed entry leaves the list empty.
        val entries = runCatching { store.entries().map(::JSONObject) }.getOrDefault(emptyList())
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.voice_boundary_samples)
        if (entries.isEmpty()) {
            dialog.setMessage(R.string.voice_boundary_samples_empty)
        } else {
            // A label reads date and time · label, then the current user on the next line; a
            // missing atEpochMs is formatted as zero epoch milliseconds.
            val labels = entries.map { entry ->
                DateFormat.getDateTimeInstance().format(Date(entry.optLong("atEpochMs"))) + " · " +
                    entry.optString("label") + "\n" + entry.optString("currentUser")
            }
            // which indexes labels and entries alike, since both come from the same list.
            dialog.setItems(labels.toTypedArray()) { _, which ->
                MaterialAlertDialogBuilder(this)
                    .setMessage(labels[which])
                    .setPositiveButton(R.string.voice_boundary_delete) { _, _ ->
                        runCatching { store.delete(entries[which].getString("id")) }
                        // Reopens the list so it shows the deletion.
                        showBoundarySamples()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
        // Clearing is offered whether or not there are samples.
        dialog.setNeutralButton(R.string.voice_boundary_clear) { _, _ -> confirmClearBoundarySamples(store) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmClearBoundarySamples(store: VoiceBoundaryLearningStore) {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.voice_boundary_clear_confirm)
            .setPositiveButton(R.string.voice_boundary_clear) { _, _ ->
                val result = runCatching { store.disableAndClear() }
                // Learning is off even when a file could not be deleted.
                binding.boundaryLearningSwitch.isChecked = false
                result.onFailure { error ->
                    Snackbar.make(binding.root, error.message ?: getString(R.string.voice_boundary_clear), Snackbar.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun renderBoundaryModel() {
        // While downloading, the button shows progress, so onResume must not reset its text or
        // enable it.
        if (boundaryDownloading) return
        val ready = BoundaryModelFiles(this).isReady()
        // Once the model is ready the button stays disabled.
        binding.boundaryModelButton.isEnabled = !ready
        binding.boundaryModelButton.setText(
            if (ready) R.string.voice_boundary_model_ready else R.string.voice_boundary_model_download
        )
    }

    private fun downloadBoundaryModel() {
        // Only read and written on the main thread, so a second tap cannot start another download.
        if (boundaryDownloading) return
        boundaryDownloading = true
        binding.boundaryModelButton.isEnabled = false
        binding.boundaryModelButton.text = getString(R.string.voice_boundary_prepare_progress, 0)
        val files = BoundaryModelFiles(applicationContext)
        boundaryExecutor.execute {
            // Touched only on the executor thread; a UI update is posted only when the percent
            // changes, so repeated reports of one value post once.
            var lastPercent = -1
            val result = runCatching {
                files.install { percent ->
                    if (percent == lastPercent) return@install
                    lastPercent = percent
                    runOnUiThread {
                        // Progress can arrive after the activity is gone.
                        if (!isDestroyed) {
                            binding.boundaryModelButton.text = getString(R.string.voice_boundary_prepare_progress, percent)
                        }
                    }
                }
            }
            runOnUiThread {
                // After destroy nothing is updated, and boundaryDownloading stays true with the
                // dead activity.
                if (isDestroyed) return@runOnUiThread
                boundaryDownloading = false
                renderBoundaryModel()
                // Shows the error's message, or the exception's class name when it has none.
                result.onFailure { error ->
                    Snackbar.make(
                        binding.root,
                        getString(R.string.voice_boundary_prepare_failed) + ": " +
                            (error.message ?: error.javaClass.simpleName),
                        Snackbar.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    companion object {
        /** How many utterances are averaged into one voiceprint. */
        const val ENROLLMENT_SAMPLES = 3
        private const val EXTRA_RESPONSE_COUNT = "com.norrovel.android.extra.VOICE_USAGE_RESPONSES"
        private const val EXTRA_COST_CNY = "com.norrovel.android.extra.VOICE_USAGE_COST_CNY"
        private const val EXTRA_TOTAL_TOKENS = "com.norrovel.android.extra.VOICE_USAGE_TOKENS"
        private const val EXTRA_INPUT_SECONDS = "com.norrovel.android.extra.VOICE_USAGE_INPUT_SECONDS"
        private const val EXTRA_OUTPUT_SECONDS = "com.norrovel.android.extra.VOICE_USAGE_OUTPUT_SECONDS"

        /** [usage], when known, is shown at the top of the screen. */
        fun intent(context: Context, usage: VoiceUsageInfo? = null): Intent =
            Intent(context, VoiceProfileActivity::class.java).apply {
                // Without usage the intent carries no extras, and showUsage hides both lines.
                if (usage == null) return@apply
                putExtra(EXTRA_RESPONSE_COUNT, usage.responseCount)
                putExtra(EXTRA_COST_CNY, usage.estimatedCostCny)
                putExtra(EXTRA_TOTAL_TOKENS, usage.totalTokens)
                putExtra(EXTRA_INPUT_SECONDS, usage.inputAudioSeconds)
                putExtra(EXTRA_OUTPUT_SECONDS, usage.outputAudioSeconds)
            }

        private fun Intent.usage(): VoiceUsageInfo? {
            // The cost extra marks that usage is present; the other fields default to zero when
            // absent.
            if (!hasExtra(EXTRA_COST_CNY)) return null
            return VoiceUsageInfo(
                responseCount = getIntExtra(EXTRA_RESPONSE_COUNT, 0),
                estimatedCostCny = getDoubleExtra(EXTRA_COST_CNY, 0.0),
                totalTokens = getLongExtra(EXTRA_TOTAL_TOKENS, 0L),
                inputAudioSeconds = getDoubleExtra(EXTRA_INPUT_SECONDS, 0.0),
                outputAudioSeconds = getDoubleExtra(EXTRA_OUTPUT_SECONDS, 0.0),
            )
        }
    }
}
