/*
 * Runs a single outstanding sync exchange with a host. On connect, a request tagged with a fresh
 * id may be sent, and the matching voice_learning_result reply is applied to the store and
 * acknowledged. Both paths run on one background thread, so pending, lastAttempt and the store
 * calls need no locks. After close, new tasks are rejected and dropped.
 */
package com.norrovel.android.brain.personalization

import android.content.Context
import android.os.SystemClock
import com.norrovel.android.protocol.ControlMessage
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class PersonalControlSync(context: Context) {
    private val store = PersonalControlStore(context.applicationContext)
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var closed = false
    /**
     * Id of the request awaiting a reply; a newer request replaces it, so replies to older ones
     * are ignored.
     */
    private var pending: String? = null
    private var lastAttempt = 0L

    fun connected(host: String, capability: Int, send: (Map<String, Any?>) -> Boolean) {
        // Hosts with capability below 2 are skipped; closed is checked again inside the task
        // because close may run in between.
        if (closed || capability < 2) return
        try { executor.execute {
            val now = SystemClock.elapsedRealtime()
            // Throttle sync requests to one every 15 seconds.
            if (closed || now - lastAttempt < 15_000L) return@execute
            runCatching {
                if (!store.needsSync(host)) return@runCatching
                // Set only when a request is built and kept even if send fails, so the next try
                // still waits out the 15 s window.
                lastAttempt = now
                val requestId = UUID.randomUUID().toString()
                pending = requestId
                if (!send(store.request(requestId))) pending = null
            }
        } } catch (e: RejectedExecutionException) {
            // Closed concurrently; there is nothing left to sync.
        }
    }

    fun accept(host: String, message: ControlMessage): Boolean {
        if (closed || message.type != "voice_learning_result") return false
        try { executor.execute {
            if (message.string("requestId") != pending) return@execute
            // Cleared before applying, so a duplicate reply is ignored; a status other than
            // completed or revoked, or a model that fails the cast, skips acknowledge.
            pending = null
            runCatching {
                val revision = ControlModel.wireRevision(message.fields["revision"])
                val applied = when (message.string("status")) {
                    "completed" -> store.applyHost(
                        revision,
                        message.fields["model"] as Map<*, *>
                    )
                    "revoked" -> true
                    else -> false
                }
                if (applied) {
                    store.acknowledge(host, revision, message.fields["assist"] as? Map<*, *>)
                }
            }
        } } catch (e: RejectedExecutionException) {
            // Closed concurrently; the result is dropped.
        }
        // True for every voice_learning_result seen while open, even if it is then ignored.
        return true
    }

    fun close() {
        closed = true
        executor.shutdown()
    }
}
