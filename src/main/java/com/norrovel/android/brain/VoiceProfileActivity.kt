package com.norrovel.android.brain

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.norrovel.android.R
import com.norrovel.android.databinding.ActivityVoiceProfileBinding
import com.norrovel.android.protocol.VoiceUsageInfo
import com.norrovel.android.ui.applyWindowInsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Voice settings and the enrolled voiceprint. The settings form is saved through
 * VoiceSettingsStore; recording captures one utterance on the device and saves its speaker
 * embedding through VoiceProfileStore.
 */
class VoiceProfileActivity : AppCompatActivity() {
    private lateinit var binding: ActivityVoiceProfileBinding
    private lateinit var settingsStore: VoiceSettingsStore
    private lateinit var profileStore: VoiceProfileStore
    private val modelExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var models: OnDeviceVoiceModels? = null
    private var capture: OnDeviceVoiceCapture? = null
    private var loading = false
    private var playbackRate = VoiceSettingsStore.DEFAULT_PLAYBACK_RATE
    private var provider = VoiceProviderPreference.BAILIAN
    private var interactionMode = VoiceInteractionMode.CONTINUOUS
    private var noiseSensitivity = VoiceNoiseSensitivity.CONSERVATIVE

    private val microphonePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startRecording()
        else Snackbar.make(binding.root, R.string.brain_microphone_permission, Snackbar.LENGTH_LONG).show()
    }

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
            profileStore.delete()
            renderProfile()
        }
        renderProfile()
    }

    override fun onStop() {
        // Recording stops with the screen; a half-finished sample is dropped.
        stopRecording()
        renderProfile()
        super.onStop()
    }

    override fun onDestroy() {
        val loaded = models
        modelExecutor.execute { loaded?.close() }
        modelExecutor.shutdown()
        super.onDestroy()
    }

    private fun showUsage() {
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
        binding.technicalTermsInput.setText(settings.technicalTerms.joinToString("\n"))
        binding.wakeWordInput.setText(settings.wakeWord)
        binding.stopWordsInput.setText(settings.stopWords.joinToString("\n"))
        binding.speakerVerificationSwitch.isChecked = settings.speakerVerificationEnabled
        binding.keepScreenAwakeSwitch.isChecked = settings.keepScreenAwake
        binding.noiseFilterSwitch.isChecked = settings.noiseFilterEnabled
        playbackRate = settings.playbackRate
        provider = settings.provider
        interactionMode = settings.interactionMode
        noiseSensitivity = settings.noiseSensitivity
        binding.playbackRateInput.choices(
            VoiceSettingsStore.PLAYBACK_RATES,
            playbackRate,
            { "$it×" },
        ) { playbackRate = it }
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

    /** Fills a dropdown with [values] shown through [label], selects [selected] and reports picks. */
    private fun <T> MaterialAutoCompleteTextView.choices(
        values: List<T>,
        selected: T,
        label: (T) -> String,
        onPick: (T) -> Unit,
    ) {
        setSimpleItems(values.map(label).toTypedArray())
        setText(label(selected), false)
        setOnItemClickListener { _, _, position, _ -> onPick(values[position]) }
    }

    private fun saveSettings() {
        // save() checks every value before writing; a rejected value is reported and nothing is
        // stored.
        val saved = runCatching {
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
            showSettings(it)
            Snackbar.make(binding.root, R.string.voice_settings_saved, Snackbar.LENGTH_SHORT).show()
        }.onFailure { error ->
            Snackbar.make(binding.root, error.message ?: getString(R.string.voice_profile_save_failed), Snackbar.LENGTH_LONG).show()
        }
    }

    private fun record() {
        if (capture != null || loading) {
            stopRecording()
            renderProfile()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        startRecording()
    }

    private fun startRecording() {
        models?.let {
            beginCapture(it)
            return
        }
        loading = true
        renderProfile()
        modelExecutor.execute {
            val loaded = runCatching { OnDeviceVoiceModels(applicationContext) }
            runOnUiThread {
                if (!loading || isDestroyed) {
                    loaded.getOrNull()?.let { unused -> modelExecutor.execute { unused.close() } }
                    return@runOnUiThread
                }
                loading = false
                loaded.onSuccess {
                    models = it
                    beginCapture(it)
                }.onFailure {
                    renderProfile()
                    binding.status.setText(R.string.voice_profile_save_failed)
                }
            }
        }
    }

    private fun beginCapture(loaded: OnDeviceVoiceModels) {
        lateinit var started: OnDeviceVoiceCapture
        started = OnDeviceVoiceCapture(
            models = loaded,
            profile = null,
            enrollment = true,
            listener = object : OnDeviceVoiceCapture.Listener {
                override fun onSpeechDetected() {
                    runOnUiThread {
                        if (capture === started) binding.status.setText(R.string.voice_profile_recording)
                    }
                }

                override fun onAuthorizedSpeechDetected() = Unit

                override fun onAuthorizedAudio(pcm16: ByteArray) = Unit

                override fun onEnrollmentSample(embedding: FloatArray) {
                    runOnUiThread {
                        if (capture !== started) return@runOnUiThread
                        stopRecording()
                        val result = runCatching { profileStore.save(embedding) }
                        renderProfile()
                        if (result.isFailure) binding.status.setText(R.string.voice_profile_save_failed)
                    }
                }

                override fun onUtteranceCommitted() = Unit

                override fun onVoiceRejected() {
                    runOnUiThread {
                        if (capture === started) binding.status.setText(R.string.voice_profile_too_short)
                    }
                }

                override fun onCaptureClosed() {
                    runOnUiThread {
                        if (capture !== started) return@runOnUiThread
                        capture = null
                        renderProfile()
                    }
                }

                override fun onLevel(level: Float) {
                    runOnUiThread { if (capture === started) binding.voiceLevel.setLevel(level) }
                }

                override fun onError(message: String) {
                    runOnUiThread {
                        if (capture !== started) return@runOnUiThread
                        stopRecording()
                        renderProfile()
                        binding.status.text = message
                    }
                }
            },
        )
        capture = started
        if (!started.start()) {
            capture = null
            renderProfile()
            return
        }
        renderProfile()
    }

    private fun stopRecording() {
        loading = false
        capture?.stop()
        capture = null
        binding.voiceLevel.clear()
    }

    private fun renderProfile() {
        val recording = capture != null || loading
        val saved = profileStore.load() != null
        binding.progress.visibility = if (recording) View.VISIBLE else View.GONE
        binding.voiceLevel.mode = if (recording) VoiceLevelView.Mode.LISTENING else VoiceLevelView.Mode.CONNECTING
        binding.recordButton.setText(
            when {
                recording -> R.string.voice_profile_in_progress
                saved -> R.string.voice_profile_replace
                else -> R.string.voice_profile_record
            }
        )
        binding.deleteButton.isEnabled = saved && !recording
        binding.status.setText(
            when {
                loading -> R.string.voice_profile_loading
                recording -> R.string.voice_profile_listening
                saved -> R.string.voice_profile_ready
                else -> R.string.voice_profile_not_set
            }
        )
    }

    companion object {
        private const val EXTRA_RESPONSE_COUNT = "com.norrovel.android.extra.VOICE_USAGE_RESPONSES"
        private const val EXTRA_COST_CNY = "com.norrovel.android.extra.VOICE_USAGE_COST_CNY"
        private const val EXTRA_TOTAL_TOKENS = "com.norrovel.android.extra.VOICE_USAGE_TOKENS"
        private const val EXTRA_INPUT_SECONDS = "com.norrovel.android.extra.VOICE_USAGE_INPUT_SECONDS"
        private const val EXTRA_OUTPUT_SECONDS = "com.norrovel.android.extra.VOICE_USAGE_OUTPUT_SECONDS"

        /** [usage], when known, is shown at the top of the screen. */
        fun intent(context: Context, usage: VoiceUsageInfo? = null): Intent =
            Intent(context, VoiceProfileActivity::class.java).apply {
                if (usage == null) return@apply
                putExtra(EXTRA_RESPONSE_COUNT, usage.responseCount)
                putExtra(EXTRA_COST_CNY, usage.estimatedCostCny)
                putExtra(EXTRA_TOTAL_TOKENS, usage.totalTokens)
                putExtra(EXTRA_INPUT_SECONDS, usage.inputAudioSeconds)
                putExtra(EXTRA_OUTPUT_SECONDS, usage.outputAudioSeconds)
            }

        private fun Intent.usage(): VoiceUsageInfo? {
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
