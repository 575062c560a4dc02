/*
 * Shows one stored phone action, asks the user to approve it unless the launching intent marks it
 * as approved by policy, runs it, and records at most one outcome. onCreate loads the request and
 * chooses between approval and execution. executeApproved checks cancellation and the per-action
 * policy, then dispatches by action name to the photo picker, an activity launch, or a single
 * background worker thread. Every path ends in finishWithResult, which stores the result, queues
 * an event through PhoneActionOutbox, dismisses the notification and closes the screen. The
 * executionStarted and resultFinished flags are saved across recreation so work is not started
 * twice and a second result is not reported.
 */
package com.norrovel.android.peer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.norrovel.android.R
import java.util.concurrent.Executors

class PhoneActionActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any method that reads it can run; if loading fails the activity
     * finishes first.
     */
    private lateinit var request: PhoneActionRequest
    /**
     * Comes from the intent extra, so it is re-read on recreation and is not part of the saved
     * state.
     */
    private var approvedByPolicy = false
    private var executionStarted = false
    private var resultFinished = false
    /**
     * A single thread runs background actions one at a time, in submission order. The thread is
     * marked daemon and named for identification.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "norrovel-phone-action").apply { isDaemon = true }
    }
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. An empty URI list means the user closed the picker without
     * choosing, which is reported as a denial.
     */
    private val photoPicker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(PhoneActionRequest.MAX_PHOTO_SELECTION),
    ) { uris ->
        if (uris.isEmpty()) {
            finishDenied()
        } else {
            showProgress()
            // Importing the selected images runs off the UI thread. The result state stays
            // "running" because the photos still await the edit, and the data carries the
            // instructions and asset maps for that step.
            worker.execute {
                runCatching {
                    PhoneSelectedAssetStore(this).import(
                        actionId = request.actionId,
                        uris = uris,
                        maxItems = request.maxItems,
                    )
                }.onSuccess { assets ->
                    val result = PhoneActionResult(
                        actionId = request.actionId,
                        action = request.action,
                        state = "running",
                        summary = "已选择 ${assets.size} 张照片，等待执行修改",
                        data = mapOf(
                            "selectedCount" to assets.size,
                            "instructions" to request.instructions,
                            "assets" to assets.map { it.toMap() },
                        ),
                    )
                    // finishWithResult touches activity state and calls finish, so both outcomes
                    // hop back to the UI thread.
                    runOnUiThread { finishWithResult(result) }
                }.onFailure { error ->
                    runOnUiThread { finishFailed(error) }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id. If no request loads, the screen closes without
        // reporting, since there is no action to report against.
        val requested = PhoneActionStore(this)
            .load(intent.getStringExtra(EXTRA_ACTION_ID).orEmpty())
        if (requested == null) {
            finish()
            return
        }
        request = requested
        approvedByPolicy = intent.getBooleanExtra(EXTRA_APPROVED_BY_POLICY, false)
        // Back before execution counts as a denial. After execution has started, back only closes
        // the screen and leaves the running work to report its own result.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (resultFinished || executionStarted) {
                        finish()
                    } else {
                        finishDenied()
                    }
                }
            },
        )

        // On recreation from saved state, the flags are restored and execution is not started a
        // second time.
        if (savedInstanceState == null) {
            if (approvedByPolicy) executeApproved() else showApproval()
        } else {
            executionStarted = savedInstanceState.getBoolean(STATE_EXECUTION_STARTED)
            resultFinished = savedInstanceState.getBoolean(STATE_RESULT_FINISHED)
            // Recreated before anything started, for example rotated while the approval screen was
            // up, so the same choice is made again.
            if (!executionStarted && !resultFinished) {
                if (approvedByPolicy) executeApproved() else showApproval()
            } else if (!resultFinished) {
                // A pending picker result is delivered to this instance; other running work
                // completes and reports from the previous instance.
                if (request.action == "photo.edit") showProgress() else finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This screen stays with its own action; another action opens its own screen on top.
        if (intent.getStringExtra(EXTRA_ACTION_ID) != request.actionId) {
            // The copy has its flags cleared with setFlags(0), so NEW_TASK, SINGLE_TOP and
            // CLEAR_TOP are dropped and the new screen stacks on top instead of being routed back
            // here.
            startActivity(Intent(intent).setFlags(0))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These are the two keys onCreate reads back when savedInstanceState is not null.
        outState.putBoolean(STATE_EXECUTION_STARTED, executionStarted)
        outState.putBoolean(STATE_RESULT_FINISHED, resultFinished)
    }

    override fun onDestroy() {
        // Interrupts any action still running when the screen goes away, except across a
        // configuration change, where the running action is allowed to finish and report.
        if (isChangingConfigurations) worker.shutdown() else worker.shutdownNow()
        super.onDestroy()
    }

    private fun showApproval() {
        val label = phoneActionLabel(this, request.action)
        // Photo edits describe the item limit and instructions. Every other action shows its label
        // plus the fields collected by requestDetail.
        val detail = if (request.action == "photo.edit") {
            getString(
                R.string.phone_action_photo_detail,
                request.maxItems,
                request.instructions.orEmpty(),
            )
        } else {
            getString(R.string.phone_action_detail, label, requestDetail())
        }
        setContentView(R.layout.activity_phone_action)
        findViewById<MaterialToolbar>(R.id.phoneActionToolbar)
            .setNavigationOnClickListener { finishDenied() }
        findViewById<TextView>(R.id.phoneActionTitle).text = label
        findViewById<TextView>(R.id.phoneActionDetail).text = detail
        findViewById<MaterialButton>(R.id.phoneActionDeny).setOnClickListener { finishDenied() }
        findViewById<MaterialButton>(R.id.phoneActionApprove)
            .setOnClickListener { executeApproved() }
    }

    private fun executeApproved() {
        // Guards against a second call, such as a double tap on Approve, or a call after a result
        // was already sent.
        if (executionStarted || resultFinished) return
        val store = PhoneActionStore(this)
        // A request cancelled elsewhere closes silently, matching the check in finishWithResult.
        if (store.result(request.actionId)?.state == "cancelled") {
            resultFinished = true
            finish()
            return
        }
        val policyStore = PhoneActionPolicyStore(this)
        // The DENY policy applies only when the user is asked. A policy-approved launch skips it,
        // and a denial here leaves executionStarted false.
        if (!approvedByPolicy && policyStore.policy(request.action) == PhoneActionApprovalPolicy.DENY) {
            finishWithResult(
                PhoneActionResult(
                    request.actionId,
                    request.action,
                    "denied",
                    getString(R.string.phone_action_policy_denied),
                ),
            )
            return
        }
        // Set before dispatch so that back presses and recreation treat the action as under way.
        executionStarted = true
        if (!approvedByPolicy &&
            policyStore.policy(request.action) == PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION
        ) {
            // Records a grant for this request when the policy is ONCE_PER_CONVERSATION. Its scope
            // is decided inside PhoneActionPolicyStore.
            policyStore.grantConversation(request)
        }
        if (request.action == "photo.edit") {
            // The chosen images arrive in the photoPicker callback, which finishes the action.
            photoPicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        } else if (request.action == "alarm.create") {
            runCatching {
                // Runs on the UI thread because it starts an activity. "completed" means the
                // system alarm screen was opened, not that an alarm was saved. Any exception from
                // building or starting the intent becomes a failed result.
                PhoneAlarmAction.createIntent(this, request).also(::startActivity)
            }.onSuccess {
                finishWithResult(
                    PhoneActionResult(
                        request.actionId,
                        request.action,
                        "completed",
                        "已打开系统闹钟确认页",
                        mapOf("scheduledAt" to request.scheduledAt),
                    ),
                )
            }.onFailure(::finishFailed)
        } else if (request.action.startsWith("calendar.")) {
            // This does not prompt for runtime permissions. If any are missing, the action is
            // reported as denied and lists them.
            requestCalendarPermissions()
        } else if (request.action.startsWith("todo.")) {
            // PhoneTodoStore, PhonePhotoLibrary and PhoneSpeakerAction each return the
            // PhoneActionResult that is reported. Their exceptions become failed results.
            executeInBackground { PhoneTodoStore(this).execute(request) }
        } else if (request.action == "photo.count" || request.action == "photo.fetch") {
            executeInBackground {
                PhonePhotoLibrary(this).execute(request)
            }
        } else if (request.action == "call.speaker.set") {
            executeInBackground {
                PhoneSpeakerAction.execute(this, request)
            }
        } else {
            // Any action name not matched above fails without running anything.
            finishFailed(IllegalArgumentException("unsupported phone action"))
        }
    }

    private fun requestCalendarPermissions() {
        if (missingCalendarPermissions().isEmpty()) {
            executeCalendar()
            return
        }
        // The missing list is computed again here so the result names exactly the permissions that
        // are not granted.
        finishWithResult(
            PhoneActionResult(
                request.actionId,
                request.action,
                "denied",
                getString(R.string.phone_action_calendar_permission_settings),
                mapOf("missingPermissions" to missingCalendarPermissions()),
            ),
        )
    }

    /**
     * Which permissions are needed depends on the request and is decided by
     * PhoneActionCoordinator.
     */
    private fun calendarPermissions(): Array<String> =
        PhoneActionCoordinator.calendarPermissions(request).toTypedArray()

    private fun missingCalendarPermissions(): List<String> =
        calendarPermissions().filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

    private fun executeCalendar() {
        executeInBackground { PhoneCalendarActions.execute(this, request) }
    }

    /**
     * The block runs on the worker thread, and an exception it throws becomes a failed result.
     * Both outcomes return to the UI thread before finishing.
     */
    private fun executeInBackground(block: () -> PhoneActionResult) {
        showProgress()
        worker.execute {
            runCatching { block() }
                .onSuccess { result -> runOnUiThread { finishWithResult(result) } }
                .onFailure { error -> runOnUiThread { finishFailed(error) } }
        }
    }

    /**
     * Replacing the content view removes the approval buttons, so the same request cannot be
     * approved twice.
     */
    private fun showProgress() {
        setContentView(
            FrameLayout(this).apply {
                addView(ProgressBar(context), FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ))
            },
        )
    }

    private fun requestDetail(): String {
        // Each non-null field becomes one line. For example, with only the title and location set,
        // the detail is those two lines. With every field null the joined string is empty, so the
        // action label is shown instead.
        return arrayOf(
            request.title,
            request.scheduledAt,
            request.startsAt,
            request.endsAt,
            request.dueAt,
            request.eventId?.let { "Event $it" },
            request.todoId?.let { "Todo $it" },
            request.description,
            request.notes,
            request.location,
            request.enabled?.let {
                // enabled is shown as the speaker-on or speaker-off string rather than as a raw
                // boolean.
                getString(
                    if (it) {
                        R.string.voice_call_speaker_on
                    } else {
                        R.string.voice_call_speaker_off
                    },
                )
            },
        ).filterNotNull().joinToString("\n")
            .ifBlank { phoneActionLabel(this, request.action) }
    }

    /**
     * Used for user refusals from back, the toolbar, the Deny button and an empty picker.
     */
    private fun finishDenied() {
        finishWithResult(
            PhoneActionResult(request.actionId, request.action, "denied", "用户未授权该手机操作"),
        )
    }

    /**
     * The stored error is capped at 1000 characters and falls back to the class name, so an
     * IllegalStateException with no message is stored as "IllegalStateException". The raw message,
     * possibly null, is passed separately as the event error.
     */
    private fun finishFailed(error: Throwable) {
        finishWithResult(
            PhoneActionResult(
                request.actionId,
                request.action,
                "failed",
                getString(R.string.phone_action_failed),
                mapOf("error" to (error.message ?: error.javaClass.simpleName).take(1000)),
            ),
            error.message,
        )
    }

    private fun finishWithResult(result: PhoneActionResult, error: String? = null) {
        // Only the first result is kept; later calls return without effect.
        if (resultFinished) return
        // A request already cancelled elsewhere is closed without reporting a result.
        if (
            result.state != "cancelled" &&
            PhoneActionStore(this).result(request.actionId)?.state == "cancelled"
        ) {
            resultFinished = true
            finish()
            return
        }
        resultFinished = true
        // The result is stored before the event is queued. The notification is dismissed and the
        // screen closed only after both.
        PhoneActionStore(this).complete(result)
        PhoneActionOutbox.enqueue(
            this,
            PhoneActionEvent.create(
                request = request,
                sourceDeviceId = AndroidPeerIdentity.deviceId(this),
                state = result.state,
                summary = result.summary,
                data = result.data,
                error = error,
            ),
        )
        PhoneActionNotifier.dismiss(this, request.actionId)
        finish()
    }

    companion object {
        /**
         * Extra keys shared by intent() and onCreate, and saved-state keys shared by
         * onSaveInstanceState and onCreate.
         */
        private const val EXTRA_ACTION_ID = "phone_action_id"
        private const val EXTRA_APPROVED_BY_POLICY = "phone_action_approved_by_policy"
        private const val STATE_EXECUTION_STARTED = "phone_action_execution_started"
        private const val STATE_RESULT_FINISHED = "phone_action_result_finished"

        /**
         * NEW_TASK lets a non-Activity Context start this screen. CLEAR_TOP with SINGLE_TOP reuses
         * an existing instance instead of stacking a new one; onNewIntent opens another action's
         * screen on top of it.
         */
        fun intent(
            context: Context,
            actionId: String,
            approvedByPolicy: Boolean = false,
        ): Intent =
            Intent(context, PhoneActionActivity::class.java)
                .putExtra(EXTRA_ACTION_ID, actionId)
                .putExtra(EXTRA_APPROVED_BY_POLICY, approvedByPolicy)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )

        /**
         * Builds the intent with intent() and starts it from the given context, relying on
         * NEW_TASK when that context is not an Activity.
         */
        fun open(
            context: Context,
            actionId: String,
            approvedByPolicy: Boolean = false,
        ) {
            context.startActivity(intent(context, actionId, approvedByPolicy))
        }
    }
}
