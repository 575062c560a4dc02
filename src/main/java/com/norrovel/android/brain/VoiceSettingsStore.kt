/*
 * Persists voice settings in a private SharedPreferences file and rebuilds them as a VoiceSettings
 * value. load reads every key, replaces missing or unusable values with defaults, and snaps or
 * trims stored values into the allowed ranges. save checks the editable fields and throws before
 * writing anything if one fails, then merges them into a fresh load and writes them in one batch.
 * The setters other than setBoundaryLearningEnabled load, copy one field, write that key, and
 * return the merged value.
 */
package com.norrovel.android.brain

import android.content.Context
import com.norrovel.android.protocol.BrainModelTier
import kotlin.math.abs
import java.util.Locale

class VoiceSettingsStore(context: Context) {
    /**
     * Every read and write goes through this one file, so load always reflects the latest edits,
     * including pending apply() writes.
     */
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): VoiceSettings {
        val silentMode = preferences.getBoolean("silent_mode", false)
        val silentModelTier =
            BrainModelTier.from(preferences.getString("silent_model_tier", null))
        val interactionMode =
            VoiceInteractionMode.from(preferences.getString("interaction_mode", null))
        val wakeWord = preferences.getString("wake_word", null)
            ?: "你好小桥"
        // If parsing the stored stop words throws, VoiceStopWords.DEFAULT is used and load still
        // succeeds.
        val stopWords = runCatching {
            VoiceStopWords.parse(preferences.getString(KEY_STOP_WORDS, null).orEmpty())
        }.getOrDefault(VoiceStopWords.DEFAULT)
        val boundaryLearningEnabled =
            preferences.getBoolean("boundary_learning_enabled", false)
        val adaptiveTurnControl = preferences.getBoolean(KEY_ADAPTIVE_TURN_CONTROL, false)
        // A stored keyword that is blank or only punctuation falls back to DEFAULT_SEND_KEYWORD;
        // the length cap is checked only in save, not here.
        val sendKeyword = normalizeKeyword(preferences.getString(KEY_SEND_KEYWORD, null))
        // Snaps any stored float to the nearest supported rate, so hand-edited or older values
        // still land in PLAYBACK_RATES.
        val playbackRate =
            normalizePlaybackRate(preferences.getFloat(KEY_PLAYBACK_RATE, DEFAULT_PLAYBACK_RATE))
        val provider =
            VoiceProviderPreference.from(preferences.getString(KEY_PROVIDER, null))
        val speakerVerificationEnabled =
            preferences.getBoolean(
                KEY_SPEAKER_VERIFICATION_ENABLED,
                DEFAULT_SPEAKER_VERIFICATION_ENABLED,
            )
        val speakerphoneEnabled =
            preferences.getBoolean(KEY_SPEAKERPHONE_ENABLED, DEFAULT_SPEAKERPHONE_ENABLED)
        val keepScreenAwake =
            preferences.getBoolean(KEY_KEEP_SCREEN_AWAKE, DEFAULT_KEEP_SCREEN_AWAKE)
        val noiseFilterEnabled =
            preferences.getBoolean(KEY_NOISE_FILTER_ENABLED, DEFAULT_NOISE_FILTER_ENABLED)
        val noiseSensitivity =
            VoiceNoiseSensitivity.from(preferences.getString(KEY_NOISE_SENSITIVITY, null))
        // A missing key gives DEFAULT_TECHNICAL_TERMS, but a stored empty string gives an empty
        // list, because "" splits to one empty entry that is then filtered out. Over-long terms
        // are dropped silently here, while save rejects them.
        val technicalTerms =
            preferences.getString(KEY_TECHNICAL_TERMS, null)
                ?.let(::normalizeTechnicalTerms)
                ?.filter { it.length <= MAX_TECHNICAL_TERM_LENGTH }
                ?.take(MAX_TECHNICAL_TERMS)
                ?: DEFAULT_TECHNICAL_TERMS

        return VoiceSettings(
            silentMode = silentMode,
            silentModelTier = silentModelTier,
            interactionMode = interactionMode,
            wakeWord = wakeWord,
            stopWords = stopWords,
            boundaryLearningEnabled = boundaryLearningEnabled,
            adaptiveTurnControl = adaptiveTurnControl,
            sendKeyword = sendKeyword,
            playbackRate = playbackRate,
            provider = provider,
            speakerVerificationEnabled = speakerVerificationEnabled,
            speakerphoneEnabled = speakerphoneEnabled,
            keepScreenAwake = keepScreenAwake,
            noiseFilterEnabled = noiseFilterEnabled,
            noiseSensitivity = noiseSensitivity,
            technicalTerms = technicalTerms,
        )
    }

    /**
     * Each default argument calls load() again. A failed require throws IllegalArgumentException
     * before the editor is touched, so invalid input leaves the stored settings unchanged.
     */
    fun save(
        sendKeyword: String,
        playbackRate: Float,
        provider: VoiceProviderPreference,
        speakerVerificationEnabled: Boolean,
        technicalTermsText: String,
        keepScreenAwake: Boolean,
        noiseFilterEnabled: Boolean,
        noiseSensitivity: VoiceNoiseSensitivity,
        interactionMode: VoiceInteractionMode = load().interactionMode,
        wakeWord: String = load().wakeWord,
        stopWords: List<String> = load().stopWords,
    ): VoiceSettings {
        val validatedWakeWord = OnDeviceWakeWord.validateKeyword(wakeWord)
        // Stop words are joined with newlines and re-parsed, so they pass the same rules that load
        // applies to the stored text.
        val validatedStopWords = VoiceStopWords.parse(stopWords.joinToString("\n"))
        val canonicalKeyword = cleanKeyword(sendKeyword)
        val terms = normalizeTechnicalTerms(technicalTermsText)
        require(canonicalKeyword.isNotEmpty()) { "Send keyword cannot be empty" }
        require(canonicalKeyword.length <= MAX_KEYWORD_LENGTH) { "Send keyword is too long" }
        // The rate must exactly match a supported value; unlike load, save does not snap it to the
        // nearest one.
        require(playbackRate in PLAYBACK_RATES) { "Unsupported playback rate" }
        require(terms.size <= MAX_TECHNICAL_TERMS) {
            "Use at most $MAX_TECHNICAL_TERMS technical terms"
        }
        require(terms.all { it.length <= MAX_TECHNICAL_TERM_LENGTH }) {
            "Each technical term must be $MAX_TECHNICAL_TERM_LENGTH characters or fewer"
        }

        // Copying from a fresh load keeps the fields this method does not take, such as silentMode
        // and speakerphoneEnabled, at their stored values.
        val saved =
            load().copy(
                sendKeyword = canonicalKeyword,
                interactionMode = interactionMode,
                wakeWord = validatedWakeWord,
                stopWords = validatedStopWords,
                playbackRate = playbackRate,
                provider = provider,
                speakerVerificationEnabled = speakerVerificationEnabled,
                technicalTerms = terms,
                keepScreenAwake = keepScreenAwake,
                noiseFilterEnabled = noiseFilterEnabled,
                noiseSensitivity = noiseSensitivity,
            )
        // apply() writes asynchronously, but the returned value already holds the new settings.
        // Lists are joined with newlines, which termSeparators and the stop-word parser both split
        // on.
        preferences.edit()
            .putString("interaction_mode", saved.interactionMode.value)
            .putString("wake_word", saved.wakeWord)
            .putString(KEY_STOP_WORDS, saved.stopWords.joinToString("\n"))
            .putString(KEY_SEND_KEYWORD, saved.sendKeyword)
            .putFloat(KEY_PLAYBACK_RATE, saved.playbackRate)
            .putString(KEY_PROVIDER, saved.provider.wireValue)
            .putBoolean(KEY_SPEAKER_VERIFICATION_ENABLED, saved.speakerVerificationEnabled)
            .putBoolean(KEY_KEEP_SCREEN_AWAKE, saved.keepScreenAwake)
            .putBoolean(KEY_NOISE_FILTER_ENABLED, saved.noiseFilterEnabled)
            .putString(KEY_NOISE_SENSITIVITY, saved.noiseSensitivity.value)
            .putString(KEY_TECHNICAL_TERMS, saved.technicalTerms.joinToString("\n"))
            .apply()
        return saved
    }

    /**
     * The copy is built before the write, so the return value does not depend on when apply()
     * finishes.
     */
    fun setSpeakerphoneEnabled(enabled: Boolean): VoiceSettings {
        val saved = load().copy(speakerphoneEnabled = enabled)
        preferences.edit().putBoolean(KEY_SPEAKERPHONE_ENABLED, enabled).apply()
        return saved
    }

    fun setSilentMode(enabled: Boolean): VoiceSettings {
        val saved = load().copy(silentMode = enabled)
        preferences.edit().putBoolean("silent_mode", enabled).apply()
        return saved
    }

    fun setSilentModelTier(tier: BrainModelTier): VoiceSettings {
        val saved = load().copy(silentModelTier = tier)
        preferences.edit().putString("silent_model_tier", tier.wireValue).apply()
        return saved
    }

    fun setProvider(provider: VoiceProviderPreference): VoiceSettings {
        val saved = load().copy(provider = provider)
        preferences.edit().putString(KEY_PROVIDER, provider.wireValue).apply()
        return saved
    }

    fun setInteractionMode(mode: VoiceInteractionMode): VoiceSettings {
        val saved = load().copy(interactionMode = mode)
        preferences.edit().putString("interaction_mode", mode.value).apply()
        return saved
    }

    fun setAdaptiveTurnControl(enabled: Boolean): VoiceSettings {
        val saved = load().copy(adaptiveTurnControl = enabled)
        preferences.edit().putBoolean(KEY_ADAPTIVE_TURN_CONTROL, enabled).apply()
        return saved
    }

    /**
     * Uses commit(), which writes synchronously, and returns nothing, unlike the other setters.
     */
    fun setBoundaryLearningEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("boundary_learning_enabled", enabled).commit()
    }

    companion object {
        /**
         * Must stay in PLAYBACK_RATES, or the first load snaps it to the nearest listed rate.
         */
        const val DEFAULT_PLAYBACK_RATE = 1.25f
        const val DEFAULT_SPEAKER_VERIFICATION_ENABLED = true
        const val DEFAULT_KEEP_SCREEN_AWAKE = true
        const val DEFAULT_NOISE_FILTER_ENABLED = true
        const val DEFAULT_SPEAKERPHONE_ENABLED = true
        /**
         * These limits serve two purposes: save rejects input that exceeds them, and load drops
         * anything over the term limits.
         */
        const val MAX_KEYWORD_LENGTH = 12
        const val MAX_TECHNICAL_TERMS = 10
        const val MAX_TECHNICAL_TERM_LENGTH = 40
        const val DEFAULT_SEND_KEYWORD = "发送"
        private const val PREFERENCES = "voice_preferences"

        private const val KEY_SEND_KEYWORD = "send_keyword"
        private const val KEY_PLAYBACK_RATE = "playback_rate"
        private const val KEY_PROVIDER = "provider"
        private const val KEY_SPEAKER_VERIFICATION_ENABLED = "speaker_verification_enabled"
        private const val KEY_SPEAKERPHONE_ENABLED = "speakerphone_enabled"
        private const val KEY_KEEP_SCREEN_AWAKE = "keep_screen_awake"
        private const val KEY_NOISE_FILTER_ENABLED = "noise_filter_enabled"
        private const val KEY_NOISE_SENSITIVITY = "noise_sensitivity"
        private const val KEY_TECHNICAL_TERMS = "technical_terms"
        private const val KEY_STOP_WORDS = "stop_words"
        private const val KEY_ADAPTIVE_TURN_CONTROL = "adaptive_turn_control"

        /**
         * Strips runs of whitespace and of ASCII or full-width punctuation from both ends only;
         * punctuation inside the keyword stays.
         */
        private val surroundingPunctuation =
            Regex("""^[\s，。！？、,.!?；;：:]+|[\s，。！？、,.!?；;：:]+$""")
        /**
         * Terms may be separated by ASCII or full-width commas or semicolons, or by newlines.
         */
        private val termSeparators =
            Regex("""[,，;；\n\r]+""")
        val DEFAULT_TECHNICAL_TERMS =
            listOf(
                "NorroVel",
                "Herdr",
                "Codex",
                "Claude Code",
                "Token",
                "LLM",
                "Skill",
                "Agent",
                "PTY",
                "Cloudflare",
            )
        val PLAYBACK_RATES = listOf(1.0f, 1.25f, 1.5f, 2.0f, 2.5f, 3.0f)

        /**
         * Example: "  send!! " becomes "send". null and punctuation-only input become "".
         */
        fun cleanKeyword(value: String?): String =
            value?.replace(surroundingPunctuation, "")?.trim().orEmpty()

        fun normalizeKeyword(value: String?): String =
            cleanKeyword(value).takeIf(String::isNotEmpty) ?: DEFAULT_SEND_KEYWORD

        /**
         * Picks the closest listed rate. For 1.4 the distances are 0.15 to 1.25 and 0.1 to 1.5, so
         * 1.5 wins. On a tie such as 1.125, minBy keeps the first, 1.0.
         */
        fun normalizePlaybackRate(value: Float): Float =
            PLAYBACK_RATES.minBy { abs(it - value) }

        /**
         * Trims each entry, collapses inner whitespace and removes duplicates ignoring case,
         * keeping the first spelling. Example: "LLM, llm;  Claude   Code\n" gives ["LLM", "Claude
         * Code"]. It does not check counts or lengths; callers do.
         */
        fun normalizeTechnicalTerms(value: String?): List<String> {
            val seen = linkedSetOf<String>()
            return value.orEmpty()
                .split(termSeparators)
                .map { it.trim().replace(Regex("""\s+"""), " ") }
                .filter(String::isNotEmpty)
                .filter { seen.add(it.lowercase(Locale.ROOT)) }
        }
    }
}
