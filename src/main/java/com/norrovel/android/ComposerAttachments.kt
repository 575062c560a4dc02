package com.norrovel.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible

/**
 * The composer's attachment lane, written once for every surface that has one.
 *
 * What is NOT here stays with the surfaces: how a send is framed, what clears
 * afterwards, what counts as ready to send, and the ViewModels that retain the
 * state.
 */
internal class ComposerAttachments(
    private val context: Context,
    private val handler: Handler,
    private val store: ComposerAttachmentStore,
    private val status: TextView,
    private val attach: ImageButton,
    private val input: EditText,
    private val owner: Owner
) {
    /**
     * Timers live on this view's handler and die with it; the deadlines in the store outlive them.
     */
    private val timeouts = linkedMapOf<String, Runnable>()

    private val pending: TerminalImageUploads get() = store.uploads
    val readyCount: Int get() = paths.size
    val uploadingCount: Int get() = pending.size
    val isIdle: Boolean get() = pending.isEmpty()
    val unknownCount: Int get() = pending.unknownCount
    private val paths: MutableList<String> get() = store.paths

    /** Attach to the store, re-arm the timeouts of uploads already in flight
     *  and wire the controls. */
    fun bind(launchPicker: () -> Unit) {
        // Re-attach to uploads which began before a rotation. The work keeps
        // running in the store; only the view which will hear about it is new.
        // Point the store's callback here even when there is nothing to re-arm.
        store.onChanged = { flush() }
        val now = System.currentTimeMillis()
        // The deadlines are copied first because fail removes entries from the map while this loop
        // runs.
        for ((id, deadline) in store.deadlines.toList()) {
            // Once nothing is pending, nothing can time out, so the remaining deadlines are not
            // re-armed.
            if (pending.isEmpty()) break
            // For example, a deadline 45,000 ms after queueing, bound again 30,000 ms later,
            // leaves 15,000 ms.
            val remaining = deadline - now
            // The deadline passed while no view was bound, so the upload fails at once.
            if (remaining <= 0L) {
                fail(id, context.getString(R.string.image_upload_timeout))
                continue
            }
            val timeout = Runnable {
                fail(id, context.getString(R.string.image_upload_timeout))
            }
            timeouts[id] = timeout
            handler.postDelayed(timeout, remaining)
        }
        // Keep the attach button out of focus traversal; it still responds to
        // clicks.
        attach.isFocusable = false
        attach.setOnClickListener { launchPicker() }
        status.setOnClickListener {
            // Taps do nothing while any upload is still pending.
            if (!isIdle) return@setOnClickListener
            // A tap clears the uncertain uploads if there are any, otherwise
            // the attached paths.
            if (pending.hasUnknown()) {
                pending.clearUnknown()
            } else {
                paths.clear()
            }
            render()
        }
        // Take image content inserted into the editor (keyboards, paste, drag
        // and drop); everything else goes on to the editor's normal handling.
        ViewCompat.setOnReceiveContentListener(input, arrayOf("image/*")) { _, payload ->
            val split = payload.partition { item -> item.uri != null }
            val images = split.first
            val remaining = split.second
            images?.clip?.let { clip ->
                for (index in 0 until clip.itemCount) {
                    clip.getItemAt(index).uri?.let { uri -> queue(uri, images) }
                }
            }
            // The rest goes back to the editor; null means everything was taken.
            remaining
        }
    }

    fun queue(uri: Uri, permissionLease: ContentInfoCompat? = null) {
        val session = owner.attachmentSessionId()
        // Nothing is queued when there is no session or this surface takes no attachments.
        if (session == null || !owner.attachmentsAllowed()) {
            Toast.makeText(context, owner.notReadyMessage(), Toast.LENGTH_SHORT).show()
            return
        }
        // At MAX_QUEUED (6) retained uploads, further images are refused.
        if (pending.retainedCount >= MAX_QUEUED) {
            Toast.makeText(context, R.string.image_upload_queue_full, Toast.LENGTH_SHORT).show()
            return
        }
        val id = pending.add(session)
        val timeout = Runnable { fail(id, context.getString(R.string.image_upload_timeout)) }
        timeouts[id] = timeout
        // Persist the VERDICT, not the delay: a re-arm after rotation must still
        // expire inside the original 45-second window.
        store.deadlines[id] = System.currentTimeMillis() + UPLOAD_TIMEOUT_MS
        handler.postDelayed(timeout, UPLOAD_TIMEOUT_MS)
        render()
        // The background work captures only the store and the application context, never this
        // view.
        val retained = store
        val appContext = context.applicationContext
        // The continuation belongs to the store and the encoding to its
        // executor, so the result still lands if the view is rebuilt meanwhile.
        retained.executor.execute {
            // Any encoder exception becomes null, and the upload is dropped with a failure toast. Its
            // timer stays armed but does nothing, because fail returns early once the id is gone.
            val result = runCatching {
                NativeImageEncoder.encode(appContext.contentResolver, uri)
            }
            val encoded = result.getOrNull()
            val error = result.exceptionOrNull()?.let { it.localizedMessage ?: it.javaClass.simpleName }
            // Runs on the main thread, and onChanged then flushes through whichever view is bound.
            retained.post {
                if (encoded != null) {
                    retained.uploads.encoded(id, encoded)
                } else {
                    retained.uploads.remove(id)
                    retained.deadlines.remove(id)
                    Toast.makeText(
                        appContext,
                        appContext.getString(R.string.image_upload_failed, error.orEmpty()),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    fun flush() {
        val session = owner.attachmentSessionId()
        // Encoded uploads stay pending until a later flush finds the owner ready.
        if (session == null || !owner.uploadReady()) {
            render()
            return
        }
        for (upload in pending.takeReady(session)) {
            val image = upload.image ?: continue
            // A refused send fails at once rather than waiting out the timeout.
            if (!owner.sendUpload(upload.id, upload.sessionId, image)) {
                fail(upload.id, context.getString(R.string.terminal_not_ready))
            }
        }
        render()
    }

    fun acknowledge(requestId: String, sessionId: String, path: String?, error: String?): Boolean {
        // An id or session the model does not recognise returns false and changes nothing.
        if (!pending.acknowledge(requestId, sessionId)) return false
        store.deadlines.remove(requestId)
        timeouts.remove(requestId)?.let { handler.removeCallbacks(it) }
        // Path and error are handled independently, so both may apply.
        if (!path.isNullOrBlank()) paths.add(path)
        if (!error.isNullOrBlank()) {
            Toast.makeText(context, context.getString(R.string.image_upload_failed, error), Toast.LENGTH_LONG).show()
        }
        render()
        input.requestFocus()
        return true
    }

    private fun fail(requestId: String, error: String) {
        // An id already removed, for example by an acknowledgement before the timeout fired, shows
        // no second toast.
        if (!pending.remove(requestId)) return
        store.deadlines.remove(requestId)
        timeouts.remove(requestId)?.let { handler.removeCallbacks(it) }
        render()
        Toast.makeText(
            context,
            context.getString(R.string.image_upload_failed, error),
            Toast.LENGTH_LONG
        ).show()
    }

    /** Drops the uploads the owner's transport interrupted and cancels their
     *  timers. */
    fun interrupt() {
        val interrupted = pending.interrupted()
        for (id in interrupted) {
            store.deadlines.remove(id)
            timeouts.remove(id)?.let { handler.removeCallbacks(it) }
        }
        if (interrupted.isNotEmpty()) render()
    }

    /** Number of uploads the store still holds. */
    fun inFlightCount(): Int = pending.size

    /** Detaches from the store and cancels this view's timers; the work in the
     *  store keeps running. */
    fun dispose() {
        if (store.onChanged != null) store.onChanged = null
        // Only this view's timers are cancelled; the store keeps the deadlines, so the next bind
        // re-arms them.
        timeouts.values.forEach(handler::removeCallbacks)
        timeouts.clear()
    }

    fun payload(draft: String): String = ComposerPayload.build(draft, paths)

    fun verbatimPayload(draft: String): String =
        ComposerPayload.buildVerbatim(draft, paths)

    fun consumed() {
        paths.clear()
        render()
    }

    fun render() {
        val busy = pending.size
        val uncertain = pending.unknownCount
        val total = paths.size
        val attachmentsAllowed = owner.attachmentsAllowed()
        val linked = attachmentsAllowed && owner.attachmentSessionId() != null
        val ready = linked && owner.uploadReady()
        status.isVisible = busy > 0 || total > 0 || uncertain > 0
        // Waiting outranks uploading, which outranks uncertain, which outranks the attached count.
        status.text = when {
            busy > 0 && !ready -> context.getString(R.string.composer_upload_waiting, busy)
            busy > 0 -> context.getString(R.string.composer_uploading, busy)
            uncertain > 0 -> context.getString(R.string.composer_upload_unknown, uncertain)
            total > 0 -> context.getString(R.string.composer_attachments, total)
            else -> ""
        }
        // Only one batch at a time: attach stays disabled while anything is pending or the owner
        // is not ready.
        attach.isEnabled = ready && busy == 0
        owner.onAttachmentsChanged()
    }

    interface Owner {
        /** Whether this surface may take attachments at all. */
        fun attachmentsAllowed(): Boolean = true

        /** Whether uploads can be sent now. */
        fun uploadReady(): Boolean

        /** The session uploads are tagged for, or null when there is none. */
        fun attachmentSessionId(): String?

        /** Sends an encoded upload; false when it could not be sent. */
        fun sendUpload(requestId: String, sessionId: String, image: EncodedImage): Boolean

        /** The message shown when an attachment cannot be taken, as a string
         *  resource. */
        fun notReadyMessage(): Int = R.string.terminal_not_ready

        fun onAttachmentsChanged()
    }

    private companion object {
        const val MAX_QUEUED = 6
        const val UPLOAD_TIMEOUT_MS = 45_000L
    }
}
