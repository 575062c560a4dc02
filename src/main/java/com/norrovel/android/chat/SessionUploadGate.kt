package com.norrovel.android.chat

/** Tracks which connection generation has a confirmed upload permission. */
class SessionUploadGate {
    /** A negative value matches no generation. */
    var confirmedGeneration: Int = -1
        private set

    fun requested() {
        // A new request voids any earlier confirmation until confirmed again.
        confirmedGeneration = -1
    }

    fun confirmed(generation: Int) {
        confirmedGeneration = generation
    }

    fun revoked() {
        confirmedGeneration = -1
    }

    /**
     * A negative confirmation never allows any generation.
     */
    fun allows(generation: Int): Boolean =
        confirmedGeneration >= 0 && confirmedGeneration == generation
}
