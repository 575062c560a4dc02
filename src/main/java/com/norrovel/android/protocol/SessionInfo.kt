/*
 * Holds one session's description, built by fromMap from an untyped key-value map. Absent or
 * wrongly typed fields get defaults, so only a missing sessionId rejects an entry. The computed
 * properties derive activity, origin and a display label without storing extra state.
 */
package com.norrovel.android.protocol

// ═══════════════════════════════════════════════════════════
// Data models
// ═══════════════════════════════════════════════════════════

/** session 信息。 */
data class SessionInfo(
    val sessionId: String,
    val command: String,       // 为空时回退为 sessionId
    val cols: Int,
    val rows: Int,
    val createdAt: Long,
    val viewers: Int,
    val source: String = "pty",
    val name: String? = null,
    val workspace: String? = null,
    val paneId: String? = null,
    val agent: String? = null,
    val status: String? = null,
    val completedAt: Long? = null,
    val preview: String? = null
) {
    /** 活跃 = viewers > 0。 */
    val isActive: Boolean get() = viewers > 0
    /**
     * Only the exact string "herdr" counts; the default "pty" and any other value give false.
     */
    val isHerdr: Boolean get() = source == "herdr"
    /**
     * Takes the first non-blank of name, then workspace, then command; for example, name "" and
     * workspace "api" give "api".
     */
    val displayName: String
        get() = name?.takeIf { it.isNotBlank() } ?: workspace?.takeIf { it.isNotBlank() } ?: command

    companion object {
        fun fromMap(map: Map<String, Any?>): SessionInfo? {
            // A missing or non-string sessionId drops the entry. Numbers are read as Number, so
            // integral and floating values both convert; for example, cols 120.0 becomes 120.
            val id = map["sessionId"] as? String ?: return null
            return SessionInfo(
                sessionId = id,
                command = (map["command"] as? String)?.ifBlank { null } ?: id,
                cols = (map["cols"] as? Number)?.toInt() ?: 80,
                rows = (map["rows"] as? Number)?.toInt() ?: 24,
                createdAt = (map["createdAt"] as? Number)?.toLong() ?: 0L,
                viewers = (map["viewers"] as? Number)?.toInt() ?: 0,
                source = (map["source"] as? String) ?: "pty",
                name = map["name"] as? String,
                workspace = map["workspace"] as? String,
                paneId = map["paneId"] as? String,
                agent = map["agent"] as? String,
                status = map["status"] as? String,
                completedAt = (map["completedAt"] as? Number)?.toLong(),
                preview = map["preview"] as? String
            )
        }
    }
}
