/*
 * Wraps five kinds of protocol records in one sealed type so they can share a single timeline,
 * each exposing a timestamp for ordering and a kind-prefixed id string.
 */
package com.norrovel.android.brain

import com.norrovel.android.protocol.BrainDeliverableInfo
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.BrainTaskInfo
import com.norrovel.android.protocol.BrainToolResultInfo

internal sealed interface BrainTimelineItem {
    val sortAt: Long
    val stableId: String

    data class Message(val value: BrainMessageInfo) : BrainTimelineItem {
        override val sortAt = value.createdAt
        /**
         * The prefix keeps ids distinct across variants: a message and a tool result both with id
         * 7 give "message:7" and "tool:7".
         */
        override val stableId = "message:${value.id}"
    }

    data class ToolResult(val value: BrainToolResultInfo) : BrainTimelineItem {
        override val sortAt = value.createdAt
        override val stableId = "tool:${value.id}"
    }

    data class Deliverable(val value: BrainDeliverableInfo) : BrainTimelineItem {
        override val sortAt = value.createdAt
        override val stableId = "deliverable:${value.id}"
    }

    data class Execution(val value: BrainExecutionTrace) : BrainTimelineItem {
        /**
         * Unlike the other variants, an execution orders by its start time and is keyed by its
         * fork id.
         */
        override val sortAt = value.startedAt
        override val stableId = "execution:${value.forkId}"
    }

    data class Task(val value: BrainTaskInfo) : BrainTimelineItem {
        override val sortAt = value.createdAt
        override val stableId = "task:${value.taskId}"
    }
}
