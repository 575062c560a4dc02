package com.norrovel.android

import androidx.lifecycle.ViewModel

/** Keeps the composer's attachment store across activity recreation. */
class ComposerAttachmentsViewModel : ViewModel() {
    private var store: ComposerAttachmentStore? = null

    fun storeFor(key: String): ComposerAttachmentStore {
        // Only one store is kept; a different key closes the old one.
        val current = store
        // The same key returns the existing store, so in-flight uploads survive recreation.
        if (current?.key == key) return current
        // Closing cancels the old store's encoding and posted results before it is replaced.
        current?.close()
        return ComposerAttachmentStore(key).also { store = it }
    }

    /** The activity is finishing for real, not rotating: nothing can re-attach
     *  from here, and everything left would act into a draft no one can see. */
    override fun onCleared() {
        store?.close()
        store = null
    }
}
