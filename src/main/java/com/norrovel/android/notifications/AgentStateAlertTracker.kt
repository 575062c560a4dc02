/*
 * Reports sessions whose lowercased status has just entered one of the attention statuses, by
 * comparing with the statuses saved on the previous call. The first call after creation or reset
 * only records a baseline and returns nothing.
 */
package com.norrovel.android.notifications

import com.norrovel.android.protocol.SessionInfo
import java.util.Locale

class AgentStateAlertTracker {
    private var initialized = false
    private var previous = emptyMap<String, String>()

    fun update(sessions: List<SessionInfo>, now: Long = System.currentTimeMillis()): List<AgentStateAlert> {
        val alerts = if (!initialized) {
            emptyList()
        } else {
            sessions.mapNotNull { session ->
                val status = session.status.orEmpty().lowercase(Locale.US)
                // A session not seen before counts as changed, so it alerts if it is already
                // waiting. A session that stays blocked across calls alerts only once.
                if (status in alertStatuses && status != previous[session.sessionId]) {
                    AgentStateAlert(session, status, now.coerceAtLeast(0L))
                } else {
                    null
                }
            }
        }
        previous = sessions.associate { it.sessionId to it.status.orEmpty().lowercase(Locale.US) }
        initialized = true
        return alerts
    }

    fun reset() {
        initialized = false
        previous = emptyMap()
    }

    private companion object {
        val alertStatuses = setOf("waiting", "approval", "blocked", "failed", "error")
    }
}
