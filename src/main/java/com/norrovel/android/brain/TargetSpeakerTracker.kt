/*
 * Turns nullable speaker-similarity scores into decisions, keeping authorization and the mismatch
 * run between observe calls until reset.
 */
package com.norrovel.android.brain

/**
 * Authorizes the target speaker once, then accepts further speech above a lower continuation
 * threshold until enough consecutive mismatches end the target.
 */
class TargetSpeakerTracker(
	private val authorizationThreshold: Float = AUTHORIZATION_THRESHOLD,
	private val continuationThreshold: Float = CONTINUATION_THRESHOLD,
	private val mismatchesToEnd: Int = MISMATCHES_TO_END,
) {
	private var authorized = false
	private var consecutiveMismatches = 0

	init {
		// Keeps the continuation bar no higher than the authorization bar.
		require(continuationThreshold <= authorizationThreshold)
		require(mismatchesToEnd > 0)
	}

	fun observe(similarity: Float?): TargetSpeakerDecision {
		if (!authorized) {
			// A score exactly at the threshold, such as 0.30, authorizes.
			return if (similarity != null && !(similarity < authorizationThreshold)) {
				authorized = true
				consecutiveMismatches = 0
				TargetSpeakerDecision.AUTHORIZED
			} else {
				TargetSpeakerDecision.WAITING
			}
		}

		if (similarity != null && similarity >= continuationThreshold) {
			consecutiveMismatches = 0
			return TargetSpeakerDecision.ACCEPTED
		}
		// A null or below-threshold score adds a miss. With defaults, 0.20 then null gives HOLD
		// then TARGET_ENDED. Authorization stays set, so TARGET_ENDED repeats until a match or
		// reset.
		consecutiveMismatches += 1
		return if (consecutiveMismatches >= mismatchesToEnd) {
			TargetSpeakerDecision.TARGET_ENDED
		} else {
			TargetSpeakerDecision.HOLD
		}
	}

	fun reset() {
		authorized = false
		consecutiveMismatches = 0
	}

	companion object {
		const val AUTHORIZATION_THRESHOLD = 0.30f
		const val CONTINUATION_THRESHOLD = 0.25f
		const val MISMATCHES_TO_END = 2
	}
}
