package com.norrovel.android.brain

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.norrovel.android.protocol.BrainDeliverableInfo
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.BrainTaskInfo
import com.norrovel.android.protocol.BrainToolResultInfo
import com.norrovel.android.protocol.ExecutionForkEventInfo

/**
 * Groups events by fork, one trace per fork. Events within a fork are ordered by createdAt, so
 * "first" and "last" mean earliest and latest.
 */
internal fun buildBrainExecutionTraces(events: List<ExecutionForkEventInfo>): List<BrainExecutionTrace> {
    return events
        .groupBy { it.forkId }
        .mapNotNull { (forkId, group) ->
            val ordered = group.sortedBy { it.createdAt }
            // groupBy never yields an empty group, so this null branch does not run.
            val first = ordered.firstOrNull() ?: return@mapNotNull null
            val last = ordered.last()
            val toolSteps = ordered
                .filter { it.callId != null && it.toolName != null }
                .groupBy { it.callId.orEmpty() }
                .mapNotNull { (callId, items) ->
                    val latest = items.lastOrNull() ?: return@mapNotNull null
                    BrainExecutionToolStep(
                        callId = callId,
                        toolName = latest.toolName.orEmpty(),
                        phase = latest.phase,
                        summary = latest.summary ?: latest.toolName.orEmpty(),
                    )
                }
            // The phase comes from the latest event, but startedAt from the earliest.
            BrainExecutionTrace(
                forkId = forkId,
                // Falls back to a fixed model name when no event reports one.
                model = ordered.mapNotNull { it.model }.lastOrNull() ?: "qwen3.8-flash",
                phase = last.phase,
                startedAt = first.createdAt,
                tools = toolSteps,
            )
        }
        .sortedBy { it.startedAt }
}

internal fun buildBrainTimelineItems(
    messages: List<BrainMessageInfo>,
    tasks: List<BrainTaskInfo>,
    toolResults: List<BrainToolResultInfo>,
    deliverables: List<BrainDeliverableInfo> = emptyList(),
    executionEvents: List<ExecutionForkEventInfo> = emptyList(),
): List<BrainTimelineItem> {
    return buildList {
        messages.forEach { add(BrainTimelineItem.Message(it)) }
        tasks.forEach { add(BrainTimelineItem.Task(it)) }
        toolResults.forEach { add(BrainTimelineItem.ToolResult(it)) }
        deliverables.forEach { add(BrainTimelineItem.Deliverable(it)) }
        buildBrainExecutionTraces(executionEvents).forEach { add(BrainTimelineItem.Execution(it)) }
    }.sortedWith(
        compareBy<BrainTimelineItem> { it.sortAt }.thenBy {
            // Tie-break for items created at the same time.
            when (it) {
                is BrainTimelineItem.Message -> 0
                is BrainTimelineItem.ToolResult -> 1
                is BrainTimelineItem.Deliverable -> 2
                is BrainTimelineItem.Task -> 3
                is BrainTimelineItem.Execution -> 1
            }
        }
    )
}

internal fun shouldFollowLatestTimelineItem(
    firstRender: Boolean,
    wasAtBottom: Boolean,
    previousLastId: String?,
    nextLastId: String?,
): Boolean {
    // Auto-scroll only on first render, or when the user was at the bottom and a new last item
    // appeared. If the user has scrolled up, it never jumps.
    return firstRender || (wasAtBottom && previousLastId != nextLastId)
}

private fun VoiceToolResultView.asTimelineItem(): VoiceToolResultView {
    val density = resources.displayMetrics.density
    layoutParams = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply {
        // Margins are in dp. At density 2.0, 16 gives 32 px, and toInt truncates fractions.
        marginStart = (16 * density).toInt()
        marginEnd = (16 * density).toInt()
        topMargin = (4 * density).toInt()
        bottomMargin = (8 * density).toInt()
    }
    return this
}
