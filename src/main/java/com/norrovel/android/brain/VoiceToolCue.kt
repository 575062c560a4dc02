/*
 * Synthesizes two sounds in memory and plays them through static AudioTracks: a looping cue that
 * callers start and stop around tool work, and a short two-tone chime. Loop requests run on one
 * single-thread executor and chimes on another, so each kind is handled in call order without
 * blocking the caller. A generation counter guarded by lock lets stopActivity, close or a newer
 * start discard a loop whose track is still being built. close also shuts both executors down.
 */
package com.norrovel.android.brain

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.Executors
import kotlin.math.exp
import kotlin.math.sin

/**
 * Plays a looping activity cue while tools are running and a one-shot
 * notification tone. The activity loop is generated up front and repeated
 * through AudioTrack's loop points.
 */
internal class VoiceToolCue : AutoCloseable {
    private val activityExecutor = Executors.newSingleThreadExecutor()
    private val notificationExecutor = Executors.newSingleThreadExecutor()
    private val lock = Any()
    private var activityTrack: AudioTrack? = null
    /**
     * Bumped by every start, stop and close. A background start installs its track only if the
     * value it captured is still current.
     */
    private var activityGeneration = 0
    /**
     * Volatile because playNotification reads it without taking the lock.
     */
    @Volatile private var closed = false

    fun startActivity() {
        val generation = synchronized(lock) {
            if (closed) return
            activityGeneration += 1
            activityGeneration
        }
        // PCM generation and track setup happen off the caller's thread and before the lock is
        // taken, so stop and close are not held up by them.
        activityExecutor.execute {
            val pcm = generateActivityPcm()
            val track = createTrack(pcm) ?: return@execute
            // A loop count of -1 repeats the whole buffer indefinitely. A track that refuses loop
            // points is released instead of being played once.
            if (track.setLoopPoints(0, pcm.size, -1) != AudioTrack.SUCCESS) {
                track.release()
                return@execute
            }
            val accepted = synchronized(lock) {
                // A stop, close or newer start since this call has changed the generation, so the
                // track is released unplayed. Otherwise it replaces any loop already playing.
                if (!closed && generation == activityGeneration) {
                    releaseActivityLocked()
                    activityTrack = track
                    track.play()
                    true
                } else {
                    false
                }
            }
            if (!accepted) track.release()
        }
    }

    fun stopActivity() {
        synchronized(lock) {
            if (closed) return
            activityGeneration += 1
        }
        // Queued on the same single-thread executor, so it runs after any start task submitted
        // earlier, which by then has either installed its track or dropped it.
        activityExecutor.execute { synchronized(lock) { releaseActivityLocked() } }
    }

    fun playNotification() {
        if (closed) return
        notificationExecutor.execute {
            if (closed) return@execute
            val track = createTrack(generateNotificationPcm()) ?: return@execute
            track.play()
            // Waits the clip length plus 50 ms (730 ms) before releasing. shutdownNow interrupts
            // the sleep and runCatching absorbs that, so the track is still stopped and released.
            runCatching { Thread.sleep(RELEASE_GRACE_MS + NOTIFICATION_DURATION_MS) }
            runCatching { track.stop() }
            track.release()
        }
    }

    override fun close() {
        synchronized(lock) {
            closed = true
            activityGeneration += 1
            releaseActivityLocked()
        }
        activityExecutor.shutdownNow()
        notificationExecutor.shutdownNow()
    }

    private fun releaseActivityLocked() {
        val track = activityTrack ?: return
        activityTrack = null
        runCatching { track.stop() }
        track.release()
    }

    /**
     * The buffer size is in bytes, two per 16-bit sample. The whole clip is written up front, as
     * MODE_STATIC requires. On any failure the track is released and null is returned.
     */
    private fun createTrack(pcm: ShortArray): AudioTrack? {
        val track = AudioTrack(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
            AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build(),
            pcm.size * Short.SIZE_BYTES,
            AudioTrack.MODE_STATIC,
            AudioManager.AUDIO_SESSION_ID_GENERATE
        )
        if (track.state == AudioTrack.STATE_UNINITIALIZED) {
            track.release()
            return null
        }
        if (track.write(pcm, 0, pcm.size) != pcm.size) {
            track.release()
            return null
        }
        return track
    }

    companion object {
        const val SAMPLE_RATE = 24_000
        const val ACTIVITY_DURATION_MS = 2400
        const val NOTIFICATION_DURATION_MS = 680

        private const val RELEASE_GRACE_MS = 50L
        /**
         * 24 000 × 2400 / 1000 = 57 600 samples.
         */
        private const val ACTIVITY_SAMPLE_COUNT = SAMPLE_RATE * ACTIVITY_DURATION_MS / 1000

        /**
         * progress runs once from 0 to 2π across the buffer. Every partial, vibrato and pulse term
         * uses a whole-number multiple of progress, so the last sample leads smoothly back into
         * the first at the loop point. The pulse peaks below 1 and the 0.055 factor keeps output
         * near 5% of full scale.
         */
        fun generateActivityPcm(): ShortArray = ShortArray(ACTIVITY_SAMPLE_COUNT) { index ->
            val progress = index * 2.0 * Math.PI / ACTIVITY_SAMPLE_COUNT
            val pulse = 0.34 + 0.18 * (1.0 + sin(progress - 0.7)) +
                0.14 * (1.0 + sin(progress * 3.0 + 1.4))
            val sample = (
                0.52 * sin(504.0 * progress + 0.34 * sin(2.0 * progress)) +
                    0.31 * sin(756.0 * progress - 0.27 * sin(3.0 * progress + 0.4)) +
                    0.17 * sin(1056.0 * progress + 0.22 * sin(5.0 * progress))
                ) * pulse * 0.055
            (sample * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }

        fun generateNotificationPcm(): ShortArray {
            // At 24 kHz the first bell spans 10 320 samples. The second spans 12 480 samples
            // starting at sample 3 480, inside a 16 320-sample buffer, so its tail ends at 15 960
            // and fits.
            val first = SAMPLE_RATE * 430 / 1000
            val second = SAMPLE_RATE * 520 / 1000
            val offset = SAMPLE_RATE * 145 / 1000
            val samples = ShortArray(SAMPLE_RATE * NOTIFICATION_DURATION_MS / 1000)
            addBell(samples, 0, first, frequencyHz = 783.99, gain = 0.16)
            addBell(samples, offset, second, frequencyHz = 1046.50, gain = 0.14)
            return samples
        }

        private fun addBell(
            target: ShortArray,
            offset: Int,
            length: Int,
            frequencyHz: Double,
            gain: Double
        ) {
            // The bell is clipped to the buffer end. Each sample ramps in over 336 samples (14
            // ms), decays exponentially across the bell's own length and adds a 0.18-weight
            // partial at 2.01× the frequency. It is then summed into the existing sample with
            // clamping, so overlapping bells cannot wrap around.
            val count = minOf(length, target.size - offset)
            for (index in 0 until count) {
                val progress = index.toDouble() / count
                val attack = (index / (SAMPLE_RATE * 14 / 1000.0)).coerceIn(0.0, 1.0)
                val decay = exp(-5.2 * progress)
                val fundamental = sin(2.0 * Math.PI * frequencyHz * index / SAMPLE_RATE)
                val harmonic = 0.18 * sin(2.0 * Math.PI * frequencyHz * 2.01 * index / SAMPLE_RATE)
                val value = (fundamental + harmonic) * attack * decay * gain
                val mixed = target[offset + index] + (value * Short.MAX_VALUE).toInt()
                target[offset + index] = mixed
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    .toShort()
            }
        }
    }
}
