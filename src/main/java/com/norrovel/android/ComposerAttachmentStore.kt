package com.norrovel.android

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The attachment model a composer writes to, plus the work it has in flight.
 *
 * It lives on the ViewModel rather than on the view, so pending uploads and
 * their timeouts survive a rebuilt view.
 *
 * The deadline is a wall-clock instant rather than a delay, so a view which
 * binds later re-arms each timeout with only the time that is left.
 */
class ComposerAttachmentStore(val key: String) {
    internal val uploads = TerminalImageUploads()
    val paths = mutableListOf<String>()
    /**
     * Upload id to deadline in epoch milliseconds. Insertion order means a later bind re-arms
     * timeouts in the order the uploads were queued.
     */
    val deadlines = linkedMapOf<String, Long>()
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Delivers finished work on the main thread. */
    private val main = Handler(Looper.getMainLooper())

    /** Called after each posted result lands. Set by the bound view and
     *  cleared when that view goes away. */
    var onChanged: (() -> Unit)? = null

    /**
     * The result is applied before the bound view hears of it, so the view's callback sees the
     * updated model.
     */
    fun post(block: () -> Unit) {
        main.post {
            block()
            onChanged?.invoke()
        }
    }

    /** Release everything the store owns. Called by its owning ViewModel when
     *  the store is replaced or the ViewModel is cleared. */
    fun close() {
        // Callbacks first: the work this cancels should not report its own
        // cancellation into views nobody is showing.
        onChanged = null
        // Drops results posted but not yet run, so none of them lands in a store that is closing.
        main.removeCallbacksAndMessages(null)
        // Interrupts any encoding still running and refuses new work.
        executor.shutdownNow()
    }
}
