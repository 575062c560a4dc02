package com.norrovel.android.brain

/**
 * Tracks potential and authorized speech while the assistant is responding or playing audio,
 * so each response is interrupted at most once.
 */
class VoiceBargeInGate {
	private var potentialSpeech = false
	private var interrupted = false

	/** Clears barge-in state when a response starts. */
	fun onResponseStarted() {
		potentialSpeech = false
		interrupted = false
	}

	fun onPotentialSpeechStarted(
		assistantResponding: Boolean,
		localPlaybackActive: Boolean = false,
	): Boolean {
		// Potential speech counts only while responding or playing, once per response, and never
		// after an interruption.
		if ((!assistantResponding && !localPlaybackActive) || potentialSpeech || interrupted) {
			return false
		}
		potentialSpeech = true
		return true
	}

	fun onAuthorizedSpeechStarted(
		assistantResponding: Boolean,
		localPlaybackActive: Boolean = false,
	): Boolean {
		// Once interrupted, further calls return false until onResponseStarted or onListening.
		if ((!assistantResponding && !localPlaybackActive) || interrupted) return false
		// An authorized interruption supersedes any pending potential speech.
		potentialSpeech = false
		interrupted = true
		return true
	}

	fun onPotentialSpeechRejected(): Boolean {
		// Returns true only when pending potential speech was actually cleared.
		if (!potentialSpeech || interrupted) return false
		potentialSpeech = false
		return true
	}

	fun onPotentialSpeechTimedOut(): Boolean = onPotentialSpeechRejected()

	/** Treated as authorized speech. */
	fun onSpeechStarted(
		assistantResponding: Boolean,
		localPlaybackActive: Boolean = false,
	): Boolean = onAuthorizedSpeechStarted(assistantResponding, localPlaybackActive)

	/** Resets barge-in state. */
	fun onListening() {
		potentialSpeech = false
		interrupted = false
	}
}
