/*
 * Merges the brain conversation's messages, tasks, tool results, deliverables and execution-fork
 * events into one time-ordered list, and renders that list in a RecyclerView.
 * buildBrainTimelineItems wraps each input in a BrainTimelineItem. It folds raw fork events into
 * one trace per fork through buildBrainExecutionTraces, then sorts everything by time.
 * BrainTimelineAdapter takes that list, diffs it by stableId and picks one of five holders per
 * item kind. Task, deliverable and execution rows share one card layout, so each holder rewrites
 * every field and its click state on bind. shouldFollowLatestTimelineItem decides whether the list
 * should jump to its newest row after an update.
 */
package com.norrovel.android.brain

import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norrovel.android.R
import com.norrovel.android.databinding.ItemBrainMessageBinding
import com.norrovel.android.databinding.ItemBrainTaskBinding
import com.norrovel.android.protocol.BrainDeliverableInfo
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.BrainTaskInfo
import com.norrovel.android.protocol.BrainToolResultInfo
import com.norrovel.android.protocol.ExecutionForkEventInfo
import com.norrovel.android.protocol.VoiceToolViewItemInfo

/**
 * openTask and openDeliverable fire only from rows that their holder marks as openable.
 * openToolItem is handed unchanged to each VoiceToolResultView.
 */
internal class BrainTimelineAdapter(
    private val openTask: (BrainTaskInfo) -> Unit,
    private val openToolItem: (VoiceToolViewItemInfo) -> Unit,
    private val openDeliverable: (BrainDeliverableInfo) -> Unit,
) : ListAdapter<BrainTimelineItem, RecyclerView.ViewHolder>(Diff) {

    /**
     * Each sealed subtype maps to its own constant, and the casts in onBindViewHolder depend on
     * this mapping staying one-to-one.
     */
    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is BrainTimelineItem.Message -> TYPE_MESSAGE
        is BrainTimelineItem.Task -> TYPE_TASK
        is BrainTimelineItem.ToolResult -> TYPE_TOOL_RESULT
        is BrainTimelineItem.Deliverable -> TYPE_DELIVERABLE
        is BrainTimelineItem.Execution -> TYPE_EXECUTION
    }

    /**
     * The else branch serves TYPE_TOOL_RESULT. Its view is built in code rather than inflated, so
     * asTimelineItem gives it layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            TYPE_MESSAGE -> MessageHolder(ItemBrainMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            TYPE_TASK -> TaskHolder(ItemBrainTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            // Deliverable and execution rows reuse the task card layout but keep separate view
            // types, so each holder class only ever receives its own kind of item.
            TYPE_DELIVERABLE -> DeliverableHolder(ItemBrainTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            TYPE_EXECUTION -> ExecutionHolder(ItemBrainTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            else -> ToolResultHolder(VoiceToolResultView(parent.context).asTimelineItem())
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder was created for the view type getItemViewType returns for this position, so
        // each cast matches the item's subtype.
        when (val item = getItem(position)) {
            is BrainTimelineItem.Message -> (holder as MessageHolder).bind(item.value)
            is BrainTimelineItem.Task -> (holder as TaskHolder).bind(item.value)
            is BrainTimelineItem.ToolResult -> (holder as ToolResultHolder).bind(item.value)
            is BrainTimelineItem.Deliverable -> (holder as DeliverableHolder).bind(item.value)
            is BrainTimelineItem.Execution -> (holder as ExecutionHolder).bind(item.value)
        }
    }

    /**
     * Not inner because it needs no adapter callbacks. bind sets alignment, colour and stroke
     * every time, because one holder is recycled between user and non-user messages.
     */
    private class MessageHolder(private val binding: ItemBrainMessageBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(message: BrainMessageInfo) {
            val isUser = message.role == "user"
            // The cast requires the card's parent to be a FrameLayout. Reassigning layoutParams is
            // what makes the new gravity take effect: END for the user, START otherwise.
            val layout = binding.card.layoutParams as FrameLayout.LayoutParams
            layout.gravity = if (isUser) Gravity.END else Gravity.START
            binding.card.layoutParams = layout
            binding.card.setCardBackgroundColor(
                ContextCompat.getColor(binding.root.context, if (isUser) R.color.surface_variant else R.color.surface)
            )
            // Non-user cards get an outline whose width is the screen density truncated to whole
            // pixels, never below 1 px. For example, density 2.75 gives 2 px and density 0.75
            // gives 1 px.
            binding.card.strokeWidth = if (isUser) 0 else binding.root.resources.displayMetrics.density.toInt().coerceAtLeast(1)
            binding.card.strokeColor = ContextCompat.getColor(binding.root.context, R.color.line)
            binding.message.text = message.text
            binding.meta.text = binding.root.context.getString(
                R.string.brain_message_meta,
                binding.root.context.getString(
                    when {
                        // The checks run in order: the user label wins first, an interrupted
                        // status outranks streaming, and streaming outranks the plain voice-reply
                        // label. So a voice message that is still streaming shows the streaming
                        // label.
                        isUser -> R.string.brain_you
                        message.voiceStatus == "interrupted" -> R.string.brain_voice_interrupted
                        message.voiceStatus == "streaming" -> R.string.brain_voice_streaming
                        message.modality == "voice" -> R.string.brain_voice_reply
                        else -> R.string.brain
                    },
                ),
                message.createdAt.relativeTime(),
            )
        }

        /**
         * The time is measured against the clock at bind time with minute resolution, so the shown
         * text stays fixed until the row is rebound.
         */
        private fun Long.relativeTime(): CharSequence =
            DateUtils.getRelativeTimeSpanString(this, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
    }

    /**
     * Inner so that the click listener can reach the adapter's openTask callback.
     */
    private inner class TaskHolder(private val binding: ItemBrainTaskBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(task: BrainTaskInfo) {
            // Any status string other than the four listed shows the failed label with the error
            // dot.
            val status = when (task.status) {
                "dispatched" -> R.string.brain_dispatched to R.drawable.status_dot_active
                "completed" -> R.string.brain_completed to R.drawable.status_dot_active
                "queued" -> R.string.brain_queued to R.drawable.status_dot_idle
                "cancelled" -> R.string.brain_cancelled to R.drawable.status_dot_idle
                else -> R.string.brain_failed to R.drawable.status_dot_error
            }
            binding.status.setText(status.first)
            binding.statusDot.setBackgroundResource(status.second)
            binding.agent.text = binding.root.context.getString(R.string.brain_agent_meta, task.agent)
            // A non-null error replaces the task text in the detail line.
            binding.detail.text = task.error ?: task.text
            // Only dispatched tasks with a non-blank session id can be opened. The hint,
            // clickability and listener are reset together, so a recycled card never keeps an
            // earlier task's click.
            val openable = task.status == "dispatched" && !task.sessionId.isNullOrBlank()
            binding.openRun.visibility = if (openable) View.VISIBLE else View.GONE
            binding.card.isClickable = openable
            binding.card.isFocusable = openable
            binding.card.setOnClickListener(if (openable) ({ openTask(task) }) else null)
        }
    }

    private inner class ToolResultHolder(private val view: VoiceToolResultView) : RecyclerView.ViewHolder(view) {
        fun bind(result: BrainToolResultInfo) {
            view.bind(result.view, openToolItem)
        }
    }

    /** A deliverable artifact row. */
    private inner class DeliverableHolder(private val binding: ItemBrainTaskBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Only the first character of kind is capitalised, e.g. "report" becomes "Report". The
         * detail line prefers path, then url, then empty text.
         */
        fun bind(deliverable: BrainDeliverableInfo) {
            binding.status.text = deliverable.kind.replaceFirstChar { it.uppercase() }
            binding.statusDot.setBackgroundResource(R.drawable.status_dot_active)
            binding.agent.text = deliverable.title
            binding.detail.text = deliverable.path ?: deliverable.url.orEmpty()
            // isOpenable gates the open hint, the click state and openDeliverable together.
            val openable = deliverable.isOpenable
            binding.openRun.visibility = if (openable) View.VISIBLE else View.GONE
            binding.card.isClickable = openable
            binding.card.isFocusable = openable
            binding.card.setOnClickListener(if (openable) ({ openDeliverable(deliverable) }) else null)
        }
    }

    /** A silent fork's live trace row. */
    private class ExecutionHolder(private val binding: ItemBrainTaskBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(trace: BrainExecutionTrace) {
            // The three fork_* phases listed count as finished. Every other phase, including
            // unknown ones, is shown as running.
            val running = trace.phase !in setOf("fork_completed", "fork_failed", "fork_cancelled")
            binding.status.setText(
                when (trace.phase) {
                    "fork_completed" -> R.string.silent_done
                    "fork_failed" -> R.string.silent_failed
                    "fork_cancelled" -> R.string.silent_cancelled
                    else -> R.string.silent_running
                },
            )
            // Only a failed fork gets the error dot; completed and cancelled forks keep the active
            // dot.
            binding.statusDot.setBackgroundResource(
                if (trace.phase == "fork_failed") R.drawable.status_dot_error else R.drawable.status_dot_active,
            )
            binding.agent.text = trace.model
            // With no tool steps, the detail shows one of two fixed texts depending on whether the
            // fork is still running. Otherwise it shows one line per call, marked by that call's
            // latest phase as "✓", "!" or "•".
            binding.detail.text = if (trace.tools.isEmpty()) {
                if (running) "正在分析上下文…" else "未调用工具"
            } else {
                trace.tools.joinToString("\n") { step ->
                    val mark = when (step.phase) {
                        "tool_completed" -> "✓"
                        "tool_failed" -> "!"
                        else -> "•"
                    }
                    "$mark ${step.summary}"
                }
            }
            // Execution rows are never openable, so the hint, listener and click state are cleared
            // on every bind.
            binding.openRun.visibility = View.GONE
            binding.card.setOnClickListener(null)
            binding.card.isClickable = false
            binding.card.isFocusable = false
        }
    }

    /**
     * Rows are matched across updates by stableId. An equal id with an unequal item rebinds the
     * existing row instead of replacing it.
     */
    private object Diff : DiffUtil.ItemCallback<BrainTimelineItem>() {
        override fun areItemsTheSame(oldItem: BrainTimelineItem, newItem: BrainTimelineItem) = oldItem.stableId == newItem.stableId
        override fun areContentsTheSame(oldItem: BrainTimelineItem, newItem: BrainTimelineItem) = oldItem == newItem
    }

    private companion object {
        const val TYPE_MESSAGE = 1
        const val TYPE_TASK = 2
        const val TYPE_TOOL_RESULT = 3
        const val TYPE_DELIVERABLE = 4
        const val TYPE_EXECUTION = 5
    }
}

/**
 * Condenses each forkId's events into one trace. startedAt comes from the earliest event, phase
 * from the latest, and model from the latest event that reports one. Traces are returned sorted by
 * startedAt, oldest first.
 */
internal fun buildBrainExecutionTraces(events: List<ExecutionForkEventInfo>): List<BrainExecutionTrace> {
    return events
        .groupBy { it.forkId }
        .mapNotNull { (forkId, group) ->
            val ordered = group.sortedBy { it.createdAt }
            val first = ordered.firstOrNull() ?: return@mapNotNull null
            val last = ordered.last()
            // Only events carrying both callId and toolName become steps, one per callId in
            // first-seen order. Each step takes its phase and summary from that call's latest
            // event, and toolName stands in for a missing summary.
            val toolSteps = ordered
                .filter { it.callId != null && it.toolName != null }
                .groupBy { it.callId.orEmpty() }
                .mapNotNull { (callId, items) ->
                    val latest = items.lastOrNull() ?: return@mapNotNull null
                    BrainExecutionToolStep(
                        callId = callId,
                        name = latest.toolName.orEmpty(),
                        phase = latest.phase,
                        summary = latest.summary ?: latest.toolName.orEmpty(),
                    )
                }
            // Example: fork f has call c1 at time 5, call c1 at time 7 with phase tool_completed,
            // toolName search and no summary, and fork_completed at time 9. The trace gets phase
            // fork_completed, startedAt 5, and one step c1 "search" tool_completed.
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

/**
 * All inputs are flattened and sorted by sortAt, with ties broken by kind rank: message 0, tool
 * result and execution 1, deliverable 2, task 3. The sort is stable, so items that still tie keep
 * build order. That order is messages, tasks, tool results, deliverables, then executions, each in
 * input order.
 */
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

/**
 * True on first load, or when the list sat at the bottom and its last item id changed. For
 * example, a last id going from "a" to "b" at the bottom follows; a change that keeps the last id,
 * or any change while scrolled up, does not.
 */
internal fun shouldFollowLatestTimelineItem(
    firstLoad: Boolean,
    wasAtBottom: Boolean,
    previousLastId: String?,
    currentLastId: String?,
): Boolean {
    return firstLoad || (wasAtBottom && previousLastId != currentLastId)
}

/**
 * The tool view is built in code with no parent, so it needs its own RecyclerView params: full
 * width, wrapped height, and 16/16/4/8 dp margins scaled by density and truncated. At density
 * 2.625 these come to 42, 42, 10 and 21 px.
 */
private fun VoiceToolResultView.asTimelineItem(): VoiceToolResultView {
    val density = resources.displayMetrics.density
    layoutParams = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply {
        marginStart = (16 * density).toInt()
        marginEnd = (16 * density).toInt()
        topMargin = (4 * density).toInt()
        bottomMargin = (8 * density).toInt()
    }
    return this
}
