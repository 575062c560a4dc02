/*
 * Moves notification data between a session and the watch as versioned MessagePack maps.
 * fromSession builds the payload from a SessionInfo and encode packs it. decode reads the same map
 * back. decodeConversationOpen reads the hostId, sessionId and title from a map of the same shape.
 */
package com.norrovel.android.watch

import com.norrovel.android.protocol.MessagePackCodec
import com.norrovel.android.protocol.SessionInfo

data class WatchNotificationPayload(
    val hostId: String,
    val sessionId: String,
    val title: String,
    val body: String,
    val completedAt: Long,
) {
    fun encode(): ByteArray = MessagePackCodec.packMap(
        linkedMapOf(
            "version" to VERSION,
            "hostId" to hostId,
            "sessionId" to sessionId,
            "title" to title,
            "body" to body,
            "completedAt" to completedAt,
        ),
    )

    companion object {
        // This version belongs to these maps and is separate from WatchLinkCodec.VERSION.
        private const val VERSION = 1

        // The body uses the preview when there is one and the command when there is not. A missing
        // completion time becomes the current time.
        fun fromSession(hostId: String, session: SessionInfo): WatchNotificationPayload =
            WatchNotificationPayload(
                hostId = hostId,
                sessionId = session.sessionId,
                title = session.displayName.take(256),
                body = (session.preview ?: session.command).take(2048),
                completedAt = session.completedAt ?: System.currentTimeMillis(),
            )

        // Only sessionId and title are required. hostId and body default to empty, completedAt
        // defaults to 0, and the length limits from fromSession are not enforced here.
        fun decode(bytes: ByteArray): WatchNotificationPayload {
            val map = MessagePackCodec.unpackMap(bytes)
            require((map["version"] as? Number)?.toInt() == VERSION) {
                "unsupported watch notification"
            }
            return WatchNotificationPayload(
                hostId = map["hostId"] as? String ?: "",
                sessionId = map["sessionId"] as? String
                    ?: error("missing session ID"),
                title = map["title"] as? String
                    ?: error("missing title"),
                body = map["body"] as? String ?: "",
                completedAt = (map["completedAt"] as? Number)?.toLong() ?: 0,
            )
        }

        // Here the title is optional and defaults to empty, while the sessionId is still required.
        fun decodeConversationOpen(bytes: ByteArray): WatchConversationRoute {
            val map = MessagePackCodec.unpackMap(bytes)
            require((map["version"] as? Number)?.toInt() == VERSION) {
                "unsupported conversation route"
            }
            return WatchConversationRoute(
                hostId = map["hostId"] as? String ?: "",
                sessionId = map["sessionId"] as? String
                    ?: error("missing session ID"),
                title = map["title"] as? String ?: "",
            )
        }
    }
}
