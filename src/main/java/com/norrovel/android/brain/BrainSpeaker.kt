/*
 * Speaks messages either through the platform text-to-speech engine or by playing supplied audio
 * bytes, and reports start, completion and a one-time unavailable signal through the constructor
 * callbacks. The speak method normalizes text and queues it in pending until the lazily created
 * engine reports success; the engine's init callback then drains that queue. The play method
 * queues audio bytes and plays them one at a time, each from a temporary file through a
 * MediaPlayer, and finishAudio chains to the next clip. The stop method clears both queues and
 * halts output, while shutdown also sets closed, so later speak and play calls return false.
 */
package com.norrovel.android.brain

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.io.File
import java.util.ArrayDeque
import java.util.Locale

internal class BrainSpeaker(
    context: Context,
    initialPlaybackRate: Float = VoiceSettingsStore.DEFAULT_PLAYBACK_RATE,
    private val onUnavailable: () -> Unit,
    private val onStarted: (String) -> Unit,
    private val onComplete: (String) -> Unit,
) {
    private data class PendingSpeech(val id: String, val text: String)
    private data class PendingAudio(val id: String, val data: ByteArray)

    private val appContext = context.applicationContext
    private var engine: TextToSpeech? = null
    private val pending = ArrayDeque<PendingSpeech>()
    private val pendingAudio = ArrayDeque<PendingAudio>()
    private var player: MediaPlayer? = null
    private var audioFile: File? = null
    /**
     * Set only when the engine's init callback reports success; until then, speak queues text
     * instead of speaking it.
     */
    private var ready = false
    private var closed = false
    /**
     * Keeps onUnavailable to a single call for the life of this instance, because nothing resets
     * this flag.
     */
    private var unavailableReported = false
    private var playbackRate = VoiceSettingsStore.normalizePlaybackRate(initialPlaybackRate)

    private fun initializeEngine() {
        // Keeps repeated speak calls made before initialization finishes from creating a second
        // engine, and blocks creation after shutdown.
        if (engine != null || closed) return
        engine = TextToSpeech(appContext) { status ->
            if (closed) return@TextToSpeech
            if (status != TextToSpeech.SUCCESS) {
                reportUnavailable()
                return@TextToSpeech
            }
            ready = true
            // The stored rate is applied here, so a rate chosen while the engine was still
            // initializing still takes effect.
            engine?.setSpeechRate(playbackRate)
            engine?.setPitch(1f)
            engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    Log.d(LOG_TAG, "utterance started")
                    utteranceId?.let(onStarted)
                }

                override fun onDone(utteranceId: String?) {
                    Log.d(LOG_TAG, "utterance completed")
                    utteranceId?.let(onComplete)
                }

                @Deprecated("Deprecated by Android")
                override fun onError(utteranceId: String?) {
                    reportUnavailable()
                }
            })
            // Speaks the text that was queued while initialization was pending, in arrival order.
            while (pending.isNotEmpty()) speakNow(pending.removeFirst())
        }
    }

    /**
     * Returns false only for text that is blank after normalization, or when the speaker is
     * closed. For example, a message that is only a URL normalizes to empty and is rejected. A
     * true result means the text was queued or handed to the engine, not that it was heard.
     */
    fun speak(messageId: String, source: String): Boolean {
        val text = BrainSpeechText.normalize(source)
        if (text.isBlank() || closed) return false
        val speech = PendingSpeech(messageId, text)
        if (ready) speakNow(speech) else {
            pending.addLast(speech)
            initializeEngine()
        }
        return true
    }

    fun play(messageId: String, audio: ByteArray): Boolean {
        if (audio.isEmpty() || closed) return false
        pendingAudio.addLast(PendingAudio(messageId, audio))
        // Starts playback only when idle; otherwise finishAudio picks up this clip after the
        // current one ends.
        if (player == null) playNext()
        return true
    }

    fun setPlaybackRate(rate: Float) {
        // Applies to later utterances and to clips prepared later; a clip that is already playing
        // keeps the speed it was prepared with.
        playbackRate = VoiceSettingsStore.normalizePlaybackRate(rate)
        engine?.setSpeechRate(playbackRate)
    }

    fun stop() {
        // Unlike shutdown, this leaves closed false, so speak and play keep working afterwards.
        pending.clear()
        pendingAudio.clear()
        engine?.stop()
        releasePlayer()
    }

    fun shutdown() {
        closed = true
        pending.clear()
        pendingAudio.clear()
        releasePlayer()
        engine?.stop()
        engine?.shutdown()
        engine = null
    }

    /**
     * Uses a locale chosen from the text and falls back to the device default when the engine
     * lacks that locale. If neither locale is usable, it reports unavailable and drops this
     * utterance.
     */
    private fun speakNow(speech: PendingSpeech) {
        val tts = engine ?: return
        val requested = BrainSpeechText.localeFor(speech.text)
        val result = tts.setLanguage(requested)
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            val fallback = tts.setLanguage(Locale.getDefault())
            if (fallback == TextToSpeech.LANG_MISSING_DATA || fallback == TextToSpeech.LANG_NOT_SUPPORTED) {
                reportUnavailable()
                return
            }
        }
        val params = Bundle().apply {
            putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speech.id)
        }
        // QUEUE_ADD plays utterances one after another. The id is passed in both the bundle and
        // the argument, and it is the id that onStart and onDone receive.
        val status = tts.speak(
            speech.text,
            TextToSpeech.QUEUE_ADD,
            params,
            speech.id,
        )
        if (status == TextToSpeech.ERROR) reportUnavailable()
    }

    private fun playNext() {
        val speech = pendingAudio.pollFirst() ?: return
        val file = runCatching {
            File.createTempFile("norrovel-voice-", ".wav", appContext.cacheDir).apply {
                writeBytes(speech.data)
            }
        }.getOrNull()
        // The clip still receives onComplete, but this return does not go on to start the rest of
        // the queue.
        if (file == null) {
            onComplete(speech.id)
            reportUnavailable()
            return
        }
        audioFile = file
        val nextPlayer = runCatching {
            MediaPlayer().apply {
                setDataSource(file.absolutePath)
                setOnPreparedListener { mediaPlayer ->
                    onStarted(speech.id)
                    // If setting speed and pitch throws, the error is ignored and the clip still
                    // starts.
                    runCatching {
                        mediaPlayer.playbackParams =
                            PlaybackParams().setSpeed(playbackRate).setPitch(1f)
                    }
                    mediaPlayer.start()
                }
                setOnCompletionListener {
                    finishAudio(speech.id)
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and finish the clip twice.
                setOnErrorListener { _, _, _ ->
                    finishAudio(speech.id)
                    reportUnavailable()
                    true
                }
                prepareAsync()
            }
        }.getOrNull()
        // The audioFile field was already set, so releasePlayer also deletes the temporary file
        // here.
        if (nextPlayer == null) {
            releasePlayer()
            onComplete(speech.id)
            reportUnavailable()
        } else {
            player = nextPlayer
        }
    }

    private fun finishAudio(messageId: String) {
        // Releasing first means the next clip gets a fresh player and temporary file.
        releasePlayer()
        onComplete(messageId)
        playNext()
    }

    private fun releasePlayer() {
        // Clearing the listeners first keeps a cancelled clip's callbacks from reaching
        // finishAudio during stop or release.
        player?.setOnPreparedListener(null)
        player?.setOnCompletionListener(null)
        player?.setOnErrorListener(null)
        // Calling stop can throw when the player is in a state where stopping is not allowed, such
        // as while it is still preparing; ignoring the failure lets release still run.
        runCatching { player?.stop() }
        player?.release()
        player = null
        audioFile?.delete()
        audioFile = null
    }

    private fun reportUnavailable() {
        if (!unavailableReported && !closed) {
            unavailableReported = true
            onUnavailable()
        }
    }

    private companion object {
        const val LOG_TAG = "NorrovelTTS"
    }
}
