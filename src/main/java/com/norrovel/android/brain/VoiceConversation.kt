/*
 * Steps a voice conversation through listening, transcribing, waiting and speaking, then back to
 * listening. After stop clears active, every transition except start is ignored.
 */
package com.norrovel.android.brain

class VoiceConversation {
    var active = false
        private set
    var state = VoiceConversationState.STOPPED
        private set

    fun start() {
        active = true
        state = VoiceConversationState.LISTENING
    }

    fun recordingFinished() {
        if (active) state = VoiceConversationState.TRANSCRIBING
    }

    fun transcriptionSent() {
        if (active) state = VoiceConversationState.WAITING_FOR_BRAIN
    }

    fun brainAnswerStarted() {
        if (active) state = VoiceConversationState.SPEAKING
    }

    /**
     * Returns whether the loop continues, so the caller can decide to listen again; returns false
     * once stopped.
     */
    fun speechFinished(): Boolean {
        if (!active) return false
        state = VoiceConversationState.LISTENING
        return true
    }

    fun stop() {
        active = false
        state = VoiceConversationState.STOPPED
    }
}
