package com.norrovel.android.brain

/**
 * Scores an utterance against the enrolled voiceprint and, once the conversation has accepted
 * some speech, against the recent accepted utterances too, so the score follows the room and
 * microphone of this conversation.
 */
internal class ConversationSpeakerVerifier(private val profile: FloatArray) {
    private val recent = ArrayDeque<FloatArray>()

    /** Keeps an accepted utterance's embedding; only the latest RECENT_LIMIT are kept. */
    fun remember(embedding: FloatArray) {
        recent.addLast(embedding.copyOf())
        while (recent.size > RECENT_LIMIT) recent.removeFirst()
    }

    fun resetRecent() {
        recent.clear()
    }

    /**
     * Cosine similarity with the profile alone while nothing is remembered; afterwards the
     * profile score blended with the score against the average of the recent utterances.
     */
    fun similarity(embedding: FloatArray): Float {
        val profileScore = VoiceEmbedding.similarity(profile, embedding)
        if (recent.isEmpty()) return profileScore
        val recentScore = VoiceEmbedding.similarity(VoiceEmbedding.average(recent.toList()), embedding)
        return PROFILE_WEIGHT * profileScore + (1f - PROFILE_WEIGHT) * recentScore
    }

    private companion object {
        const val RECENT_LIMIT = 8
        const val PROFILE_WEIGHT = 0.5f
    }
}
