package com.norrovel.android.notifications

import com.norrovel.android.protocol.SessionInfo
import java.util.Locale

/**
 * Selects the most urgent active session for the glance UI: blocked, waiting and
 * approval ahead of active, working and running, newest first within a rank.
 */
object WatchWorkSelector {
    val activeStatuses = setOf("working", "running", "active", "waiting", "approval", "blocked")

    fun select(sessions: List<SessionInfo>, isSnoozed: (SessionInfo) -> Boolean = { false }): SessionInfo? =
        sessions
            .asSequence()
            .filter { it.status.orEmpty().lowercase(Locale.ROOT) in activeStatuses && !isSnoozed(it) }
            .sortedWith(compareBy<SessionInfo> { rank(it.status.orEmpty()) }
                .thenByDescending { it.completedAt ?: it.createdAt })
            .firstOrNull()

    fun pollIntervalMillis(sessions: List<SessionInfo>): Long = when {
        // Snoozed sessions still count here, so polling stays at 3 s while any session is active
        // and drops to 30 s otherwise.
        sessions.any { it.status.orEmpty().lowercase(Locale.ROOT) in activeStatuses } -> 3_000L
        else -> 30_000L
    }

    /**
     * Compares in lowercase so status case doesn't change the rank.
     */
    private fun rank(status: String): Int = when (status.lowercase(Locale.ROOT)) {
        "blocked", "waiting", "approval" -> 0
        "active", "working", "running" -> 1
        else -> 2
    }
}
