package com.norrovel.android.brain

/**
 * What TargetSpeakerTracker concludes from one speaker similarity.
 */
enum class TargetSpeakerDecision {
    /** The target speaker is not authorized yet. */
    WAITING,
    /** This measurement authorized the target speaker. */
    AUTHORIZED,
    /** The authorized target speaker is still talking. */
    ACCEPTED,
    /** A mismatch that does not end the target yet. */
    HOLD,
    /** Enough mismatches in a row: the target speaker has stopped. */
    TARGET_ENDED,
}
