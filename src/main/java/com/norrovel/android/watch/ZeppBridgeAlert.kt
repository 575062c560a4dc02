/*
 * Builds a watch alert from a session, deriving its id and cutting each field to a fixed length.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.SessionInfo

data class ZeppBridgeAlert(
    val id: String,
    val sessionId: String,
    val title: String,
    val summary: String,
    val status: String,
    val occurredAt: Long
) {
    companion object {
        fun fromSession(
            session: SessionInfo,
            type: String,
            occurredAt: Long
        ): ZeppBridgeAlert =
            ZeppBridgeAlert(
                id = "${occurredAt}:${session.sessionId}:${type}".take(384),
                sessionId = session.sessionId.take(256),
                title = session.displayName.take(96),
                summary = (session.preview ?: session.command).take(240),
                status = type.take(32),
                occurredAt = occurredAt.coerceAtLeast(0L)
            )
    }
}
