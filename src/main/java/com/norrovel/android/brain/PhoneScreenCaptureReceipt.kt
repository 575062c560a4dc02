/*
 * Checks whether a stored `screen.capture` action still lacks a final result, and records that
 * result. With an attachment, the action is completed; without one, the given state and error are
 * saved. `finish` stores the result, queues a matching event for the outbox and dismisses the
 * action's notification. A null action id counts as pending, and `finish` then returns true
 * without storing anything.
 */
package com.norrovel.android.brain

import android.content.Context
import com.norrovel.android.peer.AndroidPeerIdentity
import com.norrovel.android.peer.PhoneActionEvent
import com.norrovel.android.peer.PhoneActionNotifier
import com.norrovel.android.peer.PhoneActionOutbox
import com.norrovel.android.peer.PhoneActionResult
import com.norrovel.android.peer.PhoneActionStore

/**
 * Records the outcome of a pending screen-capture phone action and reports it
 * through the phone-action outbox.
 */
internal object PhoneScreenCaptureReceipt {
    const val EXTRA_ACTION_ID = "screen_capture_action_id"

    fun isPending(context: Context, actionId: String?): Boolean {
        // A null id has no stored action to check, so it is reported as pending.
        if (actionId == null) return true
        val store = PhoneActionStore(context)
        val request = store.load(actionId) ?: return false
        if (request.action != "screen.capture") return false
        // A stored result in any final state means the action is no longer pending.
        return store.result(actionId)?.state !in setOf("cancelled", "denied", "completed", "failed", "expired")
    }

    fun finish(
        context: Context,
        actionId: String?,
        attachment: BrainImageAttachment? = null,
        state: String = "failed",
        error: String? = null,
    ): Boolean {
        if (actionId == null) return true
        val store = PhoneActionStore(context)
        val request = store.load(actionId) ?: return false
        // This loads the request again. An action already holding a final result makes `finish`
        // return false, so a second call records nothing.
        if (!isPending(context, actionId)) return false
        val result = PhoneActionResult(
            actionId = actionId,
            action = request.action,
            state = if (attachment != null) {
                "completed"
            } else {
                // Any attachment forces "completed", whatever state was passed in.
                state
            },
            summary = if (attachment != null) "已截取当前屏幕，等待查看图片" else "屏幕读取未完成",
            data = if (attachment != null) {
                mapOf("imageAttachment" to attachment.toWireMap())
            } else {
                // A null error falls back to the not-authorized message here, yet the event's own
                // error field below still receives the raw null.
                mapOf("error" to (error ?: "Screen capture was not authorized"))
            },
        )
        // The result is saved before the event is queued, so once it holds a final state,
        // `isPending` already returns false.
        store.complete(result)
        PhoneActionOutbox.enqueue(
            context,
            PhoneActionEvent.create(
                request = request,
                sourceDeviceId = AndroidPeerIdentity.deviceId(context),
                state = result.state,
                summary = result.summary,
                data = result.data,
                error = error,
            ),
        )
        PhoneActionNotifier.dismiss(context, actionId)
        return true
    }
}
