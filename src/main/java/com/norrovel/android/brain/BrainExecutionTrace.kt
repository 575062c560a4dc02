/*
 * An immutable record of one execution: its fork, model, phase, start time and tool steps.
 */
package com.norrovel.android.brain

data class BrainExecutionTrace(
    val forkId: String,
    val model: String,
    val phase: String,
    val startedAt: Long,
    val tools: List<BrainExecutionToolStep>,
)
