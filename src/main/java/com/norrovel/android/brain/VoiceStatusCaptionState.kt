package com.norrovel.android.brain

/**
 * Tracks which source currently owns the status caption.
 */
internal class VoiceStatusCaptionState {
    private enum class Owner {
        NONE,
        OFFLINE,
        CONTENT,
    }

    private var owner = Owner.NONE

    fun showOffline() {
        owner = Owner.OFFLINE
    }

    /**
     * Content takes ownership from the offline notice, so a later remote-ready clear returns false
     * and leaves the caption alone.
     */
    fun showContent() {
        owner = Owner.CONTENT
    }

    /** Returns true only when the offline notice owned the caption and was cleared. */
    fun clearOfflineForRemoteReady(): Boolean =
        if (owner == Owner.OFFLINE) {
            owner = Owner.NONE
            true
        } else {
            false
        }

    fun clear() {
        owner = Owner.NONE
    }
}
