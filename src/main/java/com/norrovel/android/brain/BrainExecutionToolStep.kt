/*
 * Holds one tool call's id, name, phase and summary text as an immutable value.
 */
package com.norrovel.android.brain

data class BrainExecutionToolStep(
    val callId: String,
    val name: String,
    val phase: String,
    val summary: String,
)
