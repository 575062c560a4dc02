/*
 * Keeps a rolling buffer of the newest audio for the current generation and, once enough has
 * arrived, hands a snapshot to a speech decoder on one background thread, reporting the trimmed
 * text together with the generation it came from. accept, reset and close share the buffer fields
 * under the monitor's lock. The busy flag allows at most one snapshot to be queued or decoding at
 * a time. The decoder is created lazily and is used and closed only by tasks on the executor
 * thread. Results are delivered only if the monitor is still open and the generation has not
 * changed since the snapshot was taken.
 */
package com.norrovel.android.brain

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class LocalBoundaryAudioMonitor(
    private val createDecoder: () -> LocalBoundarySpeechDecoder,
    private val onTranscript: (epoch: Long, text: String) -> Unit,
    private val onError: (Throwable) -> Unit
) : AutoCloseable {
    /**
     * A single worker thread runs every decode and the final decoder close in submission order, so
     * the decoder is never used by two threads at once.
     */
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "tb-local-boundary")
    }
    private val closed = AtomicBoolean(false)
    private val busy = AtomicBoolean(false)
    /**
     * Holds the newest 80_000 samples, which the decoder treats as 5 s at 16 kHz. cursor is the
     * next write slot and count is the number of valid samples, at most ring.size.
     */
    private val ring = ShortArray(80_000)
    private var decoder: LocalBoundarySpeechDecoder? = null
    private var epoch = -1L
    private var cursor = 0
    private var count = 0
    private var sincePrediction = 0

    @Synchronized
    fun accept(samples: ShortArray, generation: Long) {
        if (closed.get()) return
        // When the generation changes, the buffer is wiped so audio from an older generation never
        // enters a window for the new one.
        if (epoch != generation) {
            epoch = generation
            cursor = 0
            count = 0
            sincePrediction = 0
            ring.fill(0)
        }
        // Once the ring is full, each new sample overwrites the oldest one and count stays at
        // 80_000.
        samples.forEach { sample ->
            ring[cursor] = sample
            cursor = (cursor + 1) % ring.size
            if (count < ring.size) count += 1
        }
        sincePrediction += samples.size
        // A decode needs at least 12_800 buffered samples and 9_600 new samples since the last
        // snapshot. sincePrediction is not cleared while a decode is busy, so the first call after
        // the worker frees up can start a new decode at once.
        if (count < 12_800 || sincePrediction < 9_600) return
        if (!busy.compareAndSet(false, true)) return
        sincePrediction = 0
        val window = ShortArray(count)
        for (index in window.indices) {
            // Copies the samples from oldest to newest. For example, with a full ring and cursor
            // 100, index 0 reads ring[(100 - 80_000 + 0 + 80_000) % 80_000] = ring[100], which is
            // the oldest sample.
            window[index] = ring[(cursor - count + index + ring.size) % ring.size]
        }
        // Decoding runs without the monitor's lock held, so accept keeps buffering meanwhile. The
        // lock is taken again only to compare the generation before onTranscript, which therefore
        // runs while the lock is held.
        executor.execute {
            try {
                if (closed.get()) return@execute
                val active = decoder ?: createDecoder().also { decoder = it }
                val text = active.decode(window)
                synchronized(this) {
                    if (!closed.get() && epoch == generation) {
                        onTranscript(generation, text)
                    }
                }
            } catch (error: Exception) {
                // Failures that happen after close are not reported.
                if (!closed.get()) onError(error)
            } finally {
                // Clears busy in finally, so a failed decode does not block later ones.
                window.fill(0)
                busy.set(false)
            }
        }
    }

    /**
     * Setting epoch to -1 makes the next accept treat its generation as new. It also means a
     * decode still in flight for any generation other than -1 fails the epoch check and its text
     * is dropped.
     */
    @Synchronized
    fun reset() {
        epoch = -1L
        cursor = 0
        count = 0
        sincePrediction = 0
        ring.fill(0)
    }

    @Synchronized
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        reset()
        executor.execute {
            decoder?.close()
            decoder = null
        }
        executor.shutdown()
    }
}
