/*
 * Outcome of a voice-call attachment import: the imported attachment or a failure message.
 */
package com.norrovel.android.brain

sealed interface VoiceCallAttachmentEvent {
    data class Imported(val attachment: BrainImageAttachment) : VoiceCallAttachmentEvent
    data class Failed(val message: String) : VoiceCallAttachmentEvent
}
