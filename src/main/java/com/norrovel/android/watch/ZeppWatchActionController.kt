/*
 * Runs actions sent from the watch as tracked turns that a remote brain fulfills. submit validates
 * the session, stores a queued snapshot, sends a brain_send control message and moves the turn to
 * thinking or error. handle matches incoming control messages to turns by requestId, asks for a
 * brain snapshot once a fork completes, and finishes the turn with the brain's reply. The shared
 * turns map is guarded by the instance monitor and capped at MAX_ACTIONS entries. onReceipt fires
 * whenever updateLocked stores a terminal snapshot, and recordLocal also calls it directly.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.ControlMessage
import java.io.Closeable
import java.util.UUID

internal class ZeppWatchActionController(
    private val isHostReady: () -> Boolean,
    private val sendControl: (List<Pair<String, Any?>>) -> Boolean,
    private val onReceipt: (ZeppWatchActionSnapshot) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) : Closeable {
    // snapshot is replaced as a whole on each state change; requestId links incoming replies to
    // this turn and is empty for records made by recordLocal.
    private data class ActionTurn(
        var snapshot: ZeppWatchActionSnapshot,
        val requestId: String,
    )

    // Insertion order matters, because trimLocked treats the first key as the oldest turn.
    private val turns = linkedMapOf<String, ActionTurn>()

    @Synchronized
    fun submit(action: ZeppWatchAction, sessionId: String): ZeppWatchActionSnapshot {
        /**
         * Whitespace is trimmed before the length cap, so a 300-character id keeps its first 256
         * characters.
         */
        val boundedSession = sessionId.trim().take(MAX_SESSION_ID_CHARS)
        require(boundedSession.isNotEmpty() && boundedSession.none { Character.isISOControl(it) }) {
            "invalid_session"
        }
        /**
         * SNOOZE is rejected here because actionPrompt throws for it.
         */
        require(action != ZeppWatchAction.SNOOZE) { "local_action" }
        if (!isHostReady()) throw VoiceUnavailableException("global_offline")

        val turnId = UUID.randomUUID().toString()
        val requestId = "$turnId-watch-action"
        val snapshot = ZeppWatchActionSnapshot(
            id = turnId,
            action = action,
            sessionId = boundedSession,
            state = "queued",
            summary = actionQueuedLabel(action),
            error = "",
            updatedAt = now(),
        )
        val turn = ActionTurn(snapshot, requestId)
        /**
         * The turn is stored before sending so handle can match replies by requestId once this
         * method releases the lock.
         */
        turns[turnId] = turn
        trimLocked()

        val sent = sendControl(
            listOf(
                "t" to "brain_send",
                "requestId" to requestId,
                "text" to actionPrompt(action),
                "clientPlatform" to "zepp-watch-action",
                "sourceSessionId" to boundedSession,
            ),
        )
        /**
         * A failed send ends the turn at once as a global_offline error, and onReceipt sees it
         * through updateLocked.
         */
        if (sent) {
            updateLocked(turn, snapshot.copy(state = "thinking", updatedAt = now()))
        } else {
            failLocked(turn, "global_offline")
        }
        /**
         * This returns the updated snapshot, not the queued value built above.
         */
        return turn.snapshot
    }

    @Synchronized
    fun recordLocal(
        action: ZeppWatchAction,
        sessionId: String,
        summary: String,
    ): ZeppWatchActionSnapshot {
        val snapshot = ZeppWatchActionSnapshot(
            id = UUID.randomUUID().toString(),
            action = action,
            sessionId = sessionId.take(MAX_SESSION_ID_CHARS),
            state = "done",
            summary = summary.take(MAX_SUMMARY_CHARS),
            error = "",
            updatedAt = now(),
        )
        // Local records get no requestId, and no session or host checks are made, and onReceipt is
        // called directly instead of through updateLocked.
        turns[snapshot.id] = ActionTurn(snapshot, "")
        trimLocked()
        onReceipt(snapshot)
        return snapshot
    }

    @Synchronized
    fun snapshot(id: String): ZeppWatchActionSnapshot? {
        // Timeouts are applied only here, when a snapshot is looked up, not on a timer.
        expireLocked()
        return turns[id]?.snapshot
    }

    @Synchronized
    fun onHostUnavailable() {
        // Only turns that are not yet terminal are failed, so completed answers keep their state.
        turns.values.filterNot { it.snapshot.terminal }.forEach {
            failLocked(it, "global_offline")
        }
    }

    // The lock is taken only around lookups and updates, so sendControl in the fork_completed
    // branch runs without holding it.
    fun handle(message: ControlMessage): Boolean {
        if (message.type == "brain_snapshot_result") {
            val messages = message.brainMessages()
            val turn = synchronized(this) {
                // This picks the newest open turn whose "<requestId>-brain" message with the brain
                // role appears in the result.
                turns.values.lastOrNull { candidate ->
                    !candidate.snapshot.terminal &&
                        messages.any { it.id == "${candidate.requestId}-brain" && it.role == "brain" }
                }
            } ?: return false
            // last cannot throw here, because the lookup above found at least one matching
            // message.
            val answer = messages.last {
                it.id == "${turn.requestId}-brain" && it.role == "brain"
            }
            synchronized(this) {
                // The lock was released after the lookup, so a timeout or offline failure may
                // already have ended the turn; that outcome is kept.
                if (turn.snapshot.terminal) return true
                updateLocked(
                    turn,
                    turn.snapshot.copy(
                        state = "done",
                        summary = answer.text.trim().ifBlank { "操作已完成" }.take(MAX_SUMMARY_CHARS),
                        updatedAt = now(),
                    ),
                )
            }
            return true
        }

        // The request id comes from the message field or, failing that, from the execution event.
        val requestId = message.string("requestId")
            ?: message.brainExecutionEvent()?.requestId
            ?: return false
        val turn = synchronized(this) {
            // Terminal turns also match, so late events for a finished turn are still reported as
            // handled.
            turns.values.firstOrNull { it.requestId == requestId }
        } ?: return false

        return when (message.type) {
            "brain_accepted" -> true
            "brain_execution_event" -> {
                val event = message.brainExecutionEvent()
                when (event?.phase) {
                    "fork_completed" -> sendControl(listOf("t" to "brain_snapshot"))
                    "fork_failed" -> synchronized(this) { failLocked(turn, "global_failed") }
                    else -> Unit
                }
                true
            }
            else -> false
        }
    }

    override fun close() = Unit

    @Synchronized
    private fun updateLocked(turn: ActionTurn, snapshot: ZeppWatchActionSnapshot) {
        turn.snapshot = snapshot
        // onReceipt runs while the monitor is held.
        if (snapshot.terminal) onReceipt(snapshot)
    }

    @Synchronized
    private fun failLocked(turn: ActionTurn, error: String) {
        // The first terminal state wins, so repeated failures or late answers do not overwrite it.
        if (turn.snapshot.terminal) return
        updateLocked(
            turn,
            turn.snapshot.copy(
                state = "error",
                summary = actionErrorLabel(error),
                error = error,
                updatedAt = now(),
            ),
        )
    }

    @Synchronized
    private fun expireLocked() {
        turns.values.filter {
            // The timer counts from the last update, so the move to thinking restarts it; for
            // example, an update at time 0 times out at 120001.
            !it.snapshot.terminal && now() - it.snapshot.updatedAt > ACTION_TIMEOUT_MS
        }.forEach { failLocked(it, "timeout") }
    }

    private fun trimLocked() {
        // The oldest turn is evicted whether or not it has finished, so an open turn can be
        // dropped once a seventeenth turn arrives.
        while (turns.size > MAX_ACTIONS) turns.remove(turns.keys.first())
    }

    companion object {
        private const val MAX_ACTIONS = 16
        private const val ACTION_TIMEOUT_MS = 120_000L
        private const val MAX_SUMMARY_CHARS = 320
        private const val MAX_SESSION_ID_CHARS = 256

        /**
         * The returned prompt becomes the text field of the brain_send message.
         */
        internal fun actionPrompt(action: ZeppWatchAction): String = when (action) {
            ZeppWatchAction.SUMMARIZE ->
                "请只总结当前来源 Agent 的真实状态、已完成工作、阻塞点和需要我决定的事项，不执行新操作。"
            ZeppWatchAction.RETRY ->
                "请检查当前来源 Agent 最近失败或阻塞的步骤；仅在仍然安全且条件具备时让它重试，否则说明不能重试的原因。"
            ZeppWatchAction.CONTINUE ->
                "请让当前来源 Agent 基于已有上下文继续下一步，并报告实际派发结果。"
            ZeppWatchAction.STOP ->
                "请停止当前来源 Agent 仍在运行的任务；若它已经结束，报告实际状态，不要虚报已取消。"
            ZeppWatchAction.SNOOZE -> error("Snooze is handled on the phone")
        }

        private fun actionQueuedLabel(action: ZeppWatchAction): String = when (action) {
            ZeppWatchAction.SUMMARIZE -> "正在获取摘要"
            ZeppWatchAction.RETRY -> "正在检查并重试"
            ZeppWatchAction.CONTINUE -> "正在继续任务"
            ZeppWatchAction.STOP -> "正在停止任务"
            ZeppWatchAction.SNOOZE -> "已稍后处理"
        }

        /**
         * Unrecognized error codes fall back to a generic failure label.
         */
        private fun actionErrorLabel(error: String): String = when (error) {
            "global_offline" -> "Global 当前离线"
            "timeout" -> "操作超时，请稍后重试"
            else -> "操作失败"
        }
    }
}
