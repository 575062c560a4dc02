/*
 * Phases of a voice conversation, from stopped through one listen-to-speak cycle.
 */
package com.norrovel.android.brain

enum class VoiceConversationState {
    STOPPED,
    LISTENING,
    TRANSCRIBING,
    WAITING_FOR_BRAIN,
    SPEAKING
}
