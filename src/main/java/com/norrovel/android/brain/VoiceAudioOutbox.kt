package com.norrovel.android.brain

/**
 * Outbound queue of audio packets and commits. A commit is only transmitted after every audio
 * packet which preceded it and is retained until the transcript for its turn is acknowledged.
 */
class VoiceAudioOutbox(private val maxBytes: Int) {
	private sealed interface Event {
		data class Audio(val pcm16: ByteArray) : Event
		data object Commit : Event
	}

	private val events = mutableListOf<Event>()
	private var sendCursor = 0
	var queuedBytes = 0
		private set
	private var awaitingTranscript = false

	val hasPending: Boolean
		@Synchronized get() = events.isNotEmpty()

	val pendingTurnCount: Int
		@Synchronized get() = events.count { it == Event.Commit }

	@Synchronized
	fun offerAudio(pcm16: ByteArray): Boolean {
		if (pcm16.isEmpty()) return true
		// Commits do not count toward maxBytes. Example: with 90 of 100 bytes queued, a 20-byte
		// packet is refused.
		if (queuedBytes + pcm16.size > maxBytes) return false
		// Copied so the caller may reuse its buffer.
		events += Event.Audio(pcm16.copyOf())
		queuedBytes += pcm16.size
		return true
	}

	@Synchronized
	fun offerCommit(): Boolean {
		// Refused unless audio was queued after the last commit, so no turn is empty.
		val hasOpenTurn = events.drop(events.indexOfLast { it == Event.Commit } + 1)
			.any { it is Event.Audio }
		if (!hasOpenTurn) return false
		events += Event.Commit
		return true
	}

	/** Restarts sending from the oldest unacknowledged event for a new remote session. */
	@Synchronized
	fun beginNewRemoteSession() {
		sendCursor = 0
		awaitingTranscript = false
	}

	@Synchronized
	fun flush(sendAudio: (ByteArray) -> Boolean, sendCommit: () -> Boolean): Boolean {
		// Only one committed turn is in flight; sending stops until acknowledgeTranscript.
		if (awaitingTranscript) return true
		while (sendCursor < events.size) {
			val event = events[sendCursor]
			val accepted = when (event) {
				is Event.Audio -> sendAudio(event.pcm16)
				Event.Commit -> sendCommit()
			}
			// The cursor stays put, so the next flush retries the same event.
			if (!accepted) return false
			sendCursor += 1
			if (event == Event.Commit) {
				awaitingTranscript = true
				return true
			}
		}
		return true
	}

	/** The oldest committed turn has been turned into a transcript. */
	@Synchronized
	fun acknowledgeTranscript() {
		val commitIndex = events.indexOfFirst { it == Event.Commit }
		if (commitIndex < 0) return
		val acknowledged = events.subList(0, commitIndex + 1)
		val audioBytes = acknowledged.sumOf { if (it is Event.Audio) it.pcm16.size else 0 }
		queuedBytes -= audioBytes
		acknowledged.clear()
		// Shifts the cursor by the removed count. Example: commit at index 2, cursor 5 becomes 2.
		sendCursor = (sendCursor - commitIndex - 1).coerceAtLeast(0)
		awaitingTranscript = false
	}

	@Synchronized
	fun clear() {
		events.clear()
		queuedBytes = 0
		sendCursor = 0
		awaitingTranscript = false
	}
}
