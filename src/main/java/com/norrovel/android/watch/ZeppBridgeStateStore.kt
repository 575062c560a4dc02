/*
 * Holds one process-wide snapshot that writers replace as a whole under a lock, while readers take
 * it without locking. Connection updates keep the agents, session updates rebuild the agents but
 * carry over the alerts, and the alert methods leave the agents untouched.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.SessionInfo

internal object ZeppBridgeStateStore {
    /**
     * Volatile lets snapshot() see the latest assignment without taking the lock.
     */
    @Volatile
    private var value = ZeppBridgeSnapshot(
        connected = false,
        host = "NorroVel",
        updatedAt = 0L,
        agents = emptyList()
    )

    fun snapshot(): ZeppBridgeSnapshot = value

    @Synchronized
    fun updateConnection(connected: Boolean, displayName: String, now: Long = System.currentTimeMillis()) {
        value = value.copy(
            connected = connected,
            host = displayName.take(96),
            updatedAt = now.coerceAtLeast(0L)
        )
    }

    @Synchronized
    fun updateSessions(connected: Boolean, displayName: String, sessions: List<SessionInfo>, now: Long = System.currentTimeMillis()) {
        value = ZeppBridgeSnapshot.fromSessions(
            connected = connected,
            host = displayName,
            sessions = sessions,
            now = now,
            alerts = value.alerts
        )
    }

    // Newest alert first; an older alert with the same id is replaced.
    @Synchronized
    fun appendAlert(alert: ZeppBridgeAlert) {
        // For example, existing alerts [B, A] plus a new A become [A(new), B].
        val alerts = (listOf(alert) + value.alerts.filterNot { it.id == alert.id }).take(16)
        value = value.copy(
            alerts = alerts,
            updatedAt = maxOf(value.updatedAt, alert.occurredAt)
        )
    }

    @Synchronized
    fun replaceAlerts(alerts: List<ZeppBridgeAlert>) {
        // updatedAt is left unchanged here.
        value = value.copy(alerts = alerts.take(16))
    }
}
