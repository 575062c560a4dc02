/*
 * Fetches agent chat transcripts for notifications one session at a time over a message channel.
 * enqueue and retain edit a bounded queue of requests, advance subscribes the next one under a
 * fresh generation number and a timeout, and accept matches the returned snapshot to that
 * subscription before handing built content to onContent. finish unsubscribes the active request
 * whether it ended by snapshot, timeout, send failure, replacement or clear, and advance starts
 * nothing while one is active, so at most one subscription is open.
 */
package com.norrovel.android.notifications

import com.norrovel.android.protocol.AgentChatMessage
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.SessionInfo

internal class NotificationTranscriptReader(
    private val send: (Map<String, Any>) -> Boolean,
    private val scheduleTimeout: ((() -> Unit)) -> (() -> Unit),
    private val onContent: (Request, AgentNotificationContent) -> Unit
) {
    internal data class Request(
        val token: String,
        val notificationId: Int,
        val session: SessionInfo
    )

    /**
     * The generation tells one subscription from a later one for the same token and session, so a
     * late snapshot or timeout cannot act on a newer one.
     */
    private data class Active(
        val request: Request,
        val generation: Int,
        var cancelTimeout: () -> Unit = {}
    )

    private val queue = ArrayDeque<Request>()
    private var active: Active? = null
    private var generation = 0

    fun enqueue(request: Request) {
        if (!request.session.isHerdr) return
        // A newer request for the same session replaces any queued or in-flight one.
        queue.removeAll { it.session.sessionId == request.session.sessionId }
        if (active?.request?.session?.sessionId == request.session.sessionId) finish()
        // With 8 already waiting the oldest is dropped, so the queue never exceeds 8.
        if (queue.size >= 8) queue.removeFirst()
        queue.addLast(request)
        advance()
    }

    fun retain(sessions: List<SessionInfo>) {
        val live = sessions.associateBy { it.sessionId }
        queue.removeAll { !it.retainValid(live) }
        active?.request?.takeIf { !it.retainValid(live) }?.let { finish() }
        advance()
    }

    fun accept(message: ControlMessage) {
        val current = active ?: return
        // Snapshots for another request, another session or an earlier generation are ignored.
        if (message.type != "agent_chat_snapshot" ||
            message.string("requestId") != current.request.token ||
            message.string("conversationId") != current.request.session.sessionId ||
            message.int("generation") != current.generation
        ) {
            return
        }
        @Suppress("UNCHECKED_CAST")
        val messages = (message.fields["messages"] as? List<*>)
            .orEmpty()
            .mapNotNull { (it as? Map<String, Any?>)?.let(AgentChatMessage::fromMap) }
        // Finishing first means onContent runs with nothing active; an error field or a null
        // result from fromTranscript yields no callback.
        finish()
        if (message.string("error").isNullOrBlank()) AgentNotificationContent.fromTranscript(
            messages, current.request.session.displayName
        )?.let { onContent(current.request, it) }
        advance()
    }

    fun clear() {
        queue.clear()
        finish()
    }

    private fun finish() {
        val current = active ?: return
        // Clearing active first makes a timeout that fires during this call see itself as stale.
        active = null
        current.cancelTimeout()
        send(
            mapOf(
                "t" to "agent_chat_unsubscribe",
                "conversationId" to current.request.session.sessionId,
            )
        )
    }

    private fun advance() {
        if (active != null || queue.isEmpty()) return
        val request = queue.removeFirst()
        generation += 1
        val current = Active(request, generation)
        active = current
        current.cancelTimeout = scheduleTimeout {
            // The identity check turns a timeout left over from an earlier request into a no-op.
            if (active !== current) return@scheduleTimeout
            finish()
            advance()
        }
        val sent = send(
            mapOf(
                "t" to "agent_chat_subscribe",
                "requestId" to request.token,
                "conversationId" to request.session.sessionId,
                "generation" to current.generation,
            )
        )
        // If the subscribe cannot be sent, finish still sends an unsubscribe and the next queued
        // request is tried.
        if (!sent) {
            finish()
            advance()
        }
    }

    // A request stays valid while its session is still listed with the same status and completion time.
    private fun Request.retainValid(live: Map<String, SessionInfo>): Boolean {
        val session = live[session.sessionId] ?: return false
        return session.status == this.session.status &&
            session.completedAt == this.session.completedAt
    }
}
