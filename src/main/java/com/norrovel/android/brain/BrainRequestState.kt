/*
 * Reports whether a snapshot settles a pending request: either a task carries its id, or a message
 * with role "brain" has the id requestId followed by "-brain".
 */
package com.norrovel.android.brain

import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.BrainTaskInfo

fun snapshotCompletesPendingRequest(
    requestId: String,
    messages: List<BrainMessageInfo>,
    tasks: List<BrainTaskInfo>,
): Boolean = tasks.any { it.requestId == requestId } ||
    messages.any { it.role == "brain" && it.id == "$requestId-brain" }
