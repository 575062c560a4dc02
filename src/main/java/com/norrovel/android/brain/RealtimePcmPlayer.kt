package com.norrovel.android.brain

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.PlaybackParams
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Streams the realtime reply audio (PCM16 little-endian mono) through an AudioTrack. A writer
 * thread feeds the track; onStarted fires when the first audio of a response goes out, and
 * onComplete once finishResponse() was called and everything queued has played out. Both
 * callbacks run on the writer thread.
 */
class RealtimePcmPlayer(
    initialPlaybackRate: Float,
    private val onStarted: () -> Unit,
    private val onComplete: () -> Unit,
) {
    private class Chunk(val data: ByteArray, val sampleRate: Int)

    private enum class Event { STARTED, COMPLETED }

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val queue = ArrayDeque<Chunk>()
    private var current: Chunk? = null
    private var offset = 0
    private var track: AudioTrack? = null
    private var trackSampleRate = 0
    private var writtenFrames = 0L
    private var playbackRate = VoiceSettingsStore.normalizePlaybackRate(initialPlaybackRate)
    private var playing = false
    private var responseFinished = false
    private var paused = false
    private var failed = false
    private var closed = false

    init {
        Thread(::writeLoop, "norrovel-realtime-pcm").apply { isDaemon = true }.start()
    }

    /**
     * Queues one piece of reply audio. False when the player is closed, the sample rate cannot be
     * played, or the track failed since the last interrupt().
     */
    fun enqueue(data: ByteArray, sampleRate: Int): Boolean {
        return lock.withLock {
            if (closed || failed) return false
            val minimum = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            if (minimum <= 0) return false
            queue.addLast(Chunk(data, sampleRate))
            // More audio means the response is still going.
            responseFinished = false
            changed.signalAll()
            true
        }
    }

    /** The response has no more audio; onComplete follows once the queued audio has played. */
    fun finishResponse() {
        lock.withLock {
            responseFinished = true
            changed.signalAll()
        }
    }

    /** True while audio is queued or written to the track but not yet played. */
    fun hasPendingOutput(): Boolean {
        return lock.withLock {
            current != null || queue.isNotEmpty() || unplayedFrames() > 0
        }
    }

    /** Drops all queued and buffered audio at once, without onComplete. */
    fun interrupt() {
        lock.withLock {
            queue.clear()
            current = null
            releaseTrack()
            playing = false
            responseFinished = false
            paused = false
            failed = false
            changed.signalAll()
        }
    }

    /**
     * Silences the reply while possible speech is verified. Playback is paused rather than
     * dropped, so nothing is lost when the speech is rejected.
     */
    fun muteForVerification() {
        lock.withLock {
            if (paused) return
            paused = true
            track?.pause()
        }
    }

    /** Continues a reply paused by muteForVerification(); does nothing otherwise. */
    fun resumeAfterRejectedSpeech() {
        lock.withLock {
            if (!paused) return
            paused = false
            track?.play()
            changed.signalAll()
        }
    }

    fun setPlaybackRate(rate: Float) {
        lock.withLock {
            playbackRate = VoiceSettingsStore.normalizePlaybackRate(rate)
            track?.let(::applyPlaybackRate)
        }
    }

    fun close() {
        lock.withLock {
            closed = true
            queue.clear()
            current = null
            releaseTrack()
            changed.signalAll()
        }
    }

    private fun writeLoop() {
        while (true) {
            val event = lock.withLock {
                if (closed) return
                step()
            }
            when (event) {
                Event.STARTED -> onStarted()
                Event.COMPLETED -> onComplete()
                null -> Unit
            }
        }
    }

    /** Runs with the lock held; waits whenever there is nothing to do yet. */
    private fun step(): Event? {
        if (paused) {
            changed.await()
            return null
        }
        val chunk = current ?: queue.removeFirstOrNull()?.also {
            current = it
            offset = 0
        }
        if (chunk == null) {
            if (responseFinished && unplayedFrames() <= 0) {
                responseFinished = false
                playing = false
                return Event.COMPLETED
            }
            // A finished response is polled until the track has played out its buffer.
            if (responseFinished) changed.await(POLL_MS, TimeUnit.MILLISECONDS) else changed.await()
            return null
        }
        val audio = trackFor(chunk.sampleRate) ?: return null
        val written = audio.write(chunk.data, offset, chunk.data.size - offset, AudioTrack.WRITE_NON_BLOCKING)
        if (written < 0) {
            Log.w(TAG, "reply audio write failed ($written)")
            fail()
            return null
        }
        offset += written
        writtenFrames += written / 2
        if (offset >= chunk.data.size) current = null
        // A full track buffer is retried shortly.
        if (written == 0) changed.await(POLL_MS, TimeUnit.MILLISECONDS)
        if (!playing && written > 0) {
            playing = true
            return Event.STARTED
        }
        return null
    }

    /**
     * The track for this sample rate. A new rate waits until the old track has played out, then
     * replaces it. Null when the caller must come back later or the track failed.
     */
    private fun trackFor(sampleRate: Int): AudioTrack? {
        track?.let { existing ->
            if (trackSampleRate == sampleRate) return existing
            if (unplayedFrames() > 0) {
                changed.await(POLL_MS, TimeUnit.MILLISECONDS)
                return null
            }
            releaseTrack()
        }
        val minimum = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val created = runCatching {
            AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
                // At least 200 ms of audio, so network jitter does not starve the track.
                maxOf(minimum, sampleRate / 5 * 2),
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )
        }.getOrNull()
        if (created == null || created.state != AudioTrack.STATE_INITIALIZED) {
            created?.release()
            Log.w(TAG, "could not open reply audio at $sampleRate Hz")
            fail()
            return null
        }
        applyPlaybackRate(created)
        created.play()
        track = created
        trackSampleRate = sampleRate
        writtenFrames = 0
        return created
    }

    private fun applyPlaybackRate(target: AudioTrack) {
        runCatching { target.playbackParams = PlaybackParams().setSpeed(playbackRate).setPitch(1f) }
            .onFailure { Log.w(TAG, "playback rate $playbackRate not applied", it) }
    }

    /** Frames written to the track that its playback head has not reached yet. */
    private fun unplayedFrames(): Long {
        val active = track ?: return 0
        return writtenFrames - (active.playbackHeadPosition.toLong() and 0xFFFFFFFFL)
    }

    /** Drops everything; the next enqueue() reports the failure. */
    private fun fail() {
        failed = true
        queue.clear()
        current = null
        releaseTrack()
        playing = false
        responseFinished = false
    }

    private fun releaseTrack() {
        val active = track ?: return
        track = null
        trackSampleRate = 0
        writtenFrames = 0
        runCatching { active.pause() }
        runCatching { active.flush() }
        active.release()
    }

    private companion object {
        const val TAG = "NorrovelAudio"
        const val POLL_MS = 10L
    }
}
