package com.norrovel.android.brain

import com.norrovel.android.protocol.ExecutionForkEventInfo

object SilentModePolicy {
    private val finishedPhases = setOf("fork_completed", "fork_failed", "fork_cancelled")

    /**
     * The request id of the newest fork that runs in the "silent" workflow and has not finished
     * yet, or null. A fork counts as silent when any of its events names that workflow; its state
     * is the phase of its latest event.
     */
    fun activeRequest(events: List<ExecutionForkEventInfo>): String? =
        events.groupBy { it.forkId }.values
            .filter { fork -> fork.any { it.workflow == "silent" } }
            .map { fork -> fork.maxBy { it.createdAt } }
            .filter { it.phase !in finishedPhases }
            .maxByOrNull { it.createdAt }
            ?.requestId

    /**
     * The screen is kept on only when the setting allows it, the screen is started and either a
     * voice session (call or dictation) or a silent request is running.
     */
    fun keepAwake(
        keepScreenAwake: Boolean,
        started: Boolean,
        voiceActive: Boolean,
        silentRequestActive: Boolean,
    ): Boolean = keepScreenAwake && started && (voiceActive || silentRequestActive)
}
