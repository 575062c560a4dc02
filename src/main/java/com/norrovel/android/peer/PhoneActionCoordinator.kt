/*
 * Accepts, reports on and cancels phone actions described by argument maps, keeping each request
 * and its latest result in PhoneActionStore and sending stored outcomes to PhoneActionOutbox.
 * submit does nothing new for an action id it already knows, then follows the policy decision:
 * deny finishes at once, allow runs the action inline or on a background pool, and
 * approval-required returns an awaiting_user result while notifying the user. Background work
 * leaves a cancel hook in runningCancellations until it ends, which cancel uses for running
 * actions. cancel and finishImmediate write results under the same lock on this object, so a
 * stored cancellation is not replaced by a result that finishes later.
 */
package com.norrovel.android.peer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.norrovel.android.R
import com.norrovel.android.brain.VoiceAppVisibility
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PhoneActionCoordinator {
    /**
     * A cached pool starts a new thread when none is idle, so several background actions can run
     * at once; the threads are daemon threads, so they do not keep the JVM alive.
     */
    private val actionExecutor: ExecutorService =
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "norrovel-phone-native-action").apply { isDaemon = true }
        }

    // Cancel hooks for actions currently executing in the background, keyed by action id.
    private val runningCancellations = ConcurrentHashMap<String, () -> Unit>()

    fun submit(context: Context, args: Map<String, Any?>): PhoneActionResult {
        val appContext = context.applicationContext
        val request = PhoneActionRequest.fromArgs(args)
        val store = PhoneActionStore(appContext)
        // A result already stored for this id is returned unchanged, so a repeated submit does not
        // run the action again.
        store.result(request.actionId)?.let { return it }
        val inserted = store.save(request)
        // When save does not insert the request, the policy is not applied again and the caller
        // only gets an awaiting_user result.
        if (!inserted) return pendingResult(appContext, request)
        return when (PhoneActionPolicyStore(appContext).decision(request)) {
            PhoneActionAuthorizationDecision.DENY ->
                finishImmediate(
                    appContext,
                    request,
                    PhoneActionResult(
                        request.actionId,
                        request.action,
                        "denied",
                        appContext.getString(R.string.phone_action_policy_denied),
                    ),
                )

            PhoneActionAuthorizationDecision.ALLOW ->
                executeWithoutApproval(appContext, request)

            // The awaiting_user result is not written to the store; status rebuilds it from the
            // saved request until a real result exists.
            PhoneActionAuthorizationDecision.REQUIRE_APPROVAL -> {
                val pending = pendingResult(appContext, request)
                PhoneActionNotifier.show(appContext, request)
                if (VoiceAppVisibility.isForeground) {
                    // The activity is opened from the main thread, and only when the voice app is
                    // in the foreground; otherwise the notification alone asks for approval.
                    Handler(Looper.getMainLooper()).post {
                        PhoneActionActivity.open(appContext, request.actionId)
                    }
                }
                pending
            }
        }
    }

    fun status(context: Context, args: Map<String, Any?>): PhoneActionResult {
        // The id must be a string that is non-empty and at most 128 characters after trimming; a
        // non-string or blank value throws "missing actionId".
        val actionId = (args["actionId"] as? String)?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 128 }
            ?: throw IllegalStateException("missing actionId")
        val appContext = context.applicationContext
        val store = PhoneActionStore(appContext)
        // With no stored result, the saved request is reported as awaiting_user; an id with
        // neither throws.
        store.result(actionId)?.let { return it }
        val pending = store.load(actionId) ?: throw IllegalStateException("unknown phone action")
        return pendingResult(appContext, pending)
    }

    fun cancel(context: Context, args: Map<String, Any?>): PhoneActionResult {
        val actionId = (args["actionId"] as? String)?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 128 }
            ?: throw IllegalStateException("missing actionId")
        val appContext = context.applicationContext
        val store = PhoneActionStore(appContext)
        store.result(actionId)?.let { current ->
            if (current.state == "running") {
                // Removing the hook before calling it means a second cancel of the same running
                // action throws. Calling it only signals the work; the cancelled result written
                // below is then kept by finishImmediate over the task's own result.
                val signal = runningCancellations.remove(actionId)
                    ?: throw IllegalStateException("phone action is not cancellable after native execution started")
                signal()
            } else if (current.state != "awaiting_user") {
                throw IllegalStateException("phone action is not cancellable after state ${current.state}")
            }
        }
        val pending = store.load(actionId)
            ?: throw IllegalStateException("phone action is not pending or no longer exists")
        val result = PhoneActionResult(
            actionId = actionId,
            action = pending.action,
            state = "cancelled",
            summary = "已取消手机操作",
        )
        // A background task that finishes before this write is overwritten by the cancellation;
        // one that finishes after sees "cancelled" in finishImmediate and keeps it.
        synchronized(this) { store.complete(result) }
        PhoneActionOutbox.enqueue(
            appContext,
            PhoneActionEvent.create(
                request = pending,
                sourceDeviceId = AndroidPeerIdentity.deviceId(appContext),
                state = result.state,
                summary = result.summary,
            ),
        )
        PhoneActionNotifier.dismiss(appContext, actionId)
        return result
    }

    private fun pendingResult(
        context: Context,
        request: PhoneActionRequest,
    ): PhoneActionResult {
        // Builds the result without storing it: photo.edit has its own summary, and every other
        // action gets the detail string filled with its label.
        return PhoneActionResult(
            actionId = request.actionId,
            action = request.action,
            state = "awaiting_user",
            summary = if (request.action == "photo.edit") {
                context.getString(R.string.phone_action_photo_edit)
            } else {
                context.getString(
                    R.string.phone_action_notification_detail,
                    phoneActionLabel(context, request.action),
                )
            },
        )
    }

    private fun executeWithoutApproval(
        context: Context,
        request: PhoneActionRequest,
    ): PhoneActionResult {
        if (request.action.startsWith("calendar.")) {
            // Missing permissions deny the action at once and are listed in data; for example,
            // calendar.create with READ_CALENDAR granted but WRITE_CALENDAR not gives
            // missingPermissions = [WRITE_CALENDAR].
            val missing = calendarPermissions(request).filter { permission ->
                ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                return finishImmediate(
                    context,
                    request,
                    PhoneActionResult(
                        actionId = request.actionId,
                        action = request.action,
                        state = "denied",
                        summary = context.getString(R.string.phone_action_calendar_permission_settings),
                        data = mapOf("missingPermissions" to missing),
                    ),
                )
            }
            // Only listing can be cancelled while it runs.
            val cancellation = if (request.action == "calendar.list") CancellationSignal() else null
            // The same CancellationSignal is passed to the calendar code and cancelled by the
            // hook; other calendar actions register no hook, so cancel refuses them while they
            // run.
            return executeAsync(context, request, cancellation?.let { signal -> { signal.cancel() } }) {
                PhoneCalendarActions.execute(context, request, cancellation)
            }
        }
        if (request.action.startsWith("todo.")) {
            return executeAsync(context, request) { PhoneTodoStore(context).execute(request) }
        }
        if (request.action == "photo.count" || request.action == "photo.fetch") {
            val cancellation = CancellationSignal()
            return executeAsync(context, request, cancellation = { cancellation.cancel() }) {
                PhonePhotoLibrary(context).execute(request, cancellation)
            }
        }
        if (request.action == "call.speaker.set") {
            // Any exception from the speaker action becomes a failed result instead of reaching
            // the caller.
            return runCatching {
                PhoneSpeakerAction.execute(context, request)
            }.fold(
                onSuccess = { finishImmediate(context, request, it) },
                onFailure = { error ->
                    finishImmediate(context, request, failedResult(context, request, error))
                },
            )
        }
        Handler(Looper.getMainLooper()).post {
            PhoneActionActivity.open(context, request.actionId, approvedByPolicy = true)
        }
        return pendingResult(context, request)
    }

    private fun executeAsync(
        context: Context,
        request: PhoneActionRequest,
        cancellation: (() -> Unit)? = null,
        block: () -> PhoneActionResult,
    ): PhoneActionResult {
        // The running result is stored and announced before the work is queued, so its outcome
        // cannot be written before the running state.
        val running = PhoneActionResult(
            actionId = request.actionId,
            action = request.action,
            state = "running",
            summary = context.getString(
                R.string.phone_action_running,
                phoneActionLabel(context, request.action),
            ),
        )
        PhoneActionStore(context).complete(running)
        PhoneActionOutbox.enqueue(
            context,
            PhoneActionEvent.create(
                request = request,
                sourceDeviceId = AndroidPeerIdentity.deviceId(context),
                state = running.state,
                summary = running.summary,
            ),
        )
        // The hook is registered before the task is queued and removed in finally whether the
        // block succeeds or throws, so cancel after completion finds no hook and throws.
        if (cancellation != null) runningCancellations[request.actionId] = cancellation
        actionExecutor.execute {
            try {
                // runCatching turns anything thrown by the block into a failed result stored
                // through finishImmediate.
                runCatching(block).fold(
                    onSuccess = { finishImmediate(context, request, it) },
                    onFailure = { error ->
                        finishImmediate(context, request, failedResult(context, request, error))
                    },
                )
            } finally {
                runningCancellations.remove(request.actionId)
            }
        }
        return running
    }

    private fun finishImmediate(
        context: Context,
        request: PhoneActionRequest,
        result: PhoneActionResult,
    ): PhoneActionResult {
        val store = PhoneActionStore(context)
        synchronized(this) {
            // When a stored cancellation wins, that cancelled result is returned and no outbox
            // event is sent.
            val current = store.result(request.actionId)
            // A stored cancellation is kept over any later non-cancelled result.
            if (current?.state == "cancelled" && result.state != "cancelled") return current
            store.complete(result)
        }
        // The event carries the result's data and, when present, its "error" string, which
        // failedResult fills in.
        PhoneActionOutbox.enqueue(
            context,
            PhoneActionEvent.create(
                request = request,
                sourceDeviceId = AndroidPeerIdentity.deviceId(context),
                state = result.state,
                summary = result.summary,
                data = result.data,
                error = result.data["error"] as? String,
            ),
        )
        return result
    }

    private fun failedResult(
        context: Context,
        request: PhoneActionRequest,
        error: Throwable,
    ): PhoneActionResult {
        // The error text is the exception message or, when it has none, the class's simple name,
        // cut to 1000 characters; an IllegalStateException with a null message gives
        // "IllegalStateException".
        return PhoneActionResult(
            actionId = request.actionId,
            action = request.action,
            state = "failed",
            summary = context.getString(R.string.phone_action_failed),
            data = mapOf("error" to (error.message ?: error.javaClass.simpleName).take(1000)),
        )
    }

    /**
     * calendar.list needs only READ_CALENDAR; every other action name also needs WRITE_CALENDAR.
     */
    internal fun calendarPermissions(request: PhoneActionRequest): List<String> {
        val permissions = mutableListOf(Manifest.permission.READ_CALENDAR)
        if (request.action != "calendar.list") {
            permissions += Manifest.permission.WRITE_CALENDAR
        }
        return permissions
    }
}
