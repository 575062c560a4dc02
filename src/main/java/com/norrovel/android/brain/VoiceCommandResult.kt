/*
 * Pairs a voice command's text with a flag saying whether it should be sent.
 */
package com.norrovel.android.brain

data class VoiceCommandResult(
    val text: String,
    val shouldSend: Boolean
)
