/*
 * Builds a task record from an untyped map, less strictly than the sibling parsers: strings have
 * no length limit, and status is not checked against a set of allowed values.
 */
package com.norrovel.android.protocol

data class BrainTaskInfo(
    val taskId: String,
    val requestId: String,
    val text: String,
    val agent: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val sessionId: String? = null,
    val error: String? = null
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): BrainTaskInfo? {
            // Each required string returns null when it is absent or not a String; an empty string
            // still passes.
            val taskId = map["taskId"] as? String ?: return null
            val requestId = map["requestId"] as? String ?: return null
            val text = map["text"] as? String ?: return null
            val agent = map["agent"] as? String ?: return null
            val status = map["status"] as? String ?: return null
            // Missing or non-numeric timestamps default to 0 instead of rejecting the task, and
            // negative values are kept.
            val createdAt = (map["createdAt"] as? Number)?.toLong() ?: 0L
            val updatedAt = (map["updatedAt"] as? Number)?.toLong() ?: 0L
            val sessionId = map["sessionId"] as? String
            val error = map["error"] as? String
            return BrainTaskInfo(
                taskId = taskId,
                requestId = requestId,
                text = text,
                agent = agent,
                status = status,
                createdAt = createdAt,
                updatedAt = updatedAt,
                sessionId = sessionId,
                error = error,
            )
        }
    }
}
