/*
 * Turns a list of SessionInfo into a capped, priority-sorted list of agent entries, attaches up to
 * 16 alerts, and writes the result by hand as a version-1 JSON object. fromSessions does the
 * mapping, sorting and capping. toJson reads the finished lists and adds derived counts.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.SessionInfo
import java.util.Locale

internal data class ZeppBridgeSnapshot(
    val connected: Boolean,
    val host: String,
    val updatedAt: Long,
    val agents: List<ZeppBridgeAgent>,
    val alerts: List<ZeppBridgeAlert> = emptyList()
) {
    /**
     * The counts are derived from the agents list at write time: attention is the number with
     * priority 0 and working the number with priority 1. For example, priorities [0,1,1,2] give
     * attention 1, working 2 and total 4.
     */
    fun toJson(): String = buildString {
        append("{\"version\":1,\"connected\":").append(connected)
        append(",\"host\":").append(jsonQuoted(host))
        // Clamped here as well, because a snapshot built directly through the constructor can
        // carry a negative time.
        append(",\"updatedAt\":").append(updatedAt.coerceAtLeast(0L))
        append(",\"counts\":{")
        append("\"attention\":").append(agents.count { it.priority == 0 })
        append(",\"working\":").append(agents.count { it.priority == 1 })
        append(",\"total\":").append(agents.size)
        append(",\"alerts\":").append(alerts.size)
        append('}')
        append(",\"agents\":[")
        agents.forEachIndexed { index, agent ->
            if (index > 0) append(',')
            append("{\"sessionId\":").append(jsonQuoted(agent.sessionId))
            append(",\"title\":").append(jsonQuoted(agent.title))
            append(",\"summary\":").append(jsonQuoted(agent.summary))
            append(",\"status\":").append(jsonQuoted(agent.status))
            append(",\"priority\":").append(agent.priority)
            append('}')
        }
        append("],\"alerts\":[")
        alerts.forEachIndexed { index, alert ->
            if (index > 0) append(',')
            append("{\"id\":").append(jsonQuoted(alert.id))
            append(",\"sessionId\":").append(jsonQuoted(alert.sessionId))
            append(",\"title\":").append(jsonQuoted(alert.title))
            append(",\"summary\":").append(jsonQuoted(alert.summary))
            append(",\"status\":").append(jsonQuoted(alert.status))
            // Unlike updatedAt, occurredAt is written unclamped.
            append(",\"occurredAt\":").append(alert.occurredAt)
            append('}')
        }
        append("]}")
    }

    companion object {
        private const val MAX_AGENTS = 24
        private const val MAX_ALERTS = 16

        /**
         * Maps each session to an agent, sorts by priority and then by title, and keeps the first
         * 24 entries.
         */
        fun fromSessions(
            connected: Boolean,
            host: String,
            sessions: List<SessionInfo>,
            now: Long,
            alerts: List<ZeppBridgeAlert> = emptyList()
        ): ZeppBridgeSnapshot {
            val agents = sessions.asSequence()
                .map { session ->
                    val status = (session.status ?: "").ifBlank { if (session.isActive) "active" else "idle" }
                    ZeppBridgeAgent(
                        sessionId = session.sessionId.take(256),
                        title = session.displayName.take(96),
                        summary = (session.preview ?: session.command).take(240),
                        status = status.take(32),
                        priority = statusPriority(status)
                    )
                }
                .sortedWith(compareBy<ZeppBridgeAgent> { it.priority }.thenBy { it.title })
                .take(MAX_AGENTS)
                .toList()

            return ZeppBridgeSnapshot(
                connected = connected,
                host = host.take(96),
                updatedAt = now.coerceAtLeast(0L),
                agents = agents,
                alerts = alerts.take(MAX_ALERTS)
            )
        }

        // 0 = needs attention, 1 = working, 2 = anything else
        private fun statusPriority(status: String): Int = when (status.lowercase(Locale.US)) {
            "blocked", "waiting", "approval" -> 0
            "active", "working", "running" -> 1
            else -> 2
        }
    }
}
