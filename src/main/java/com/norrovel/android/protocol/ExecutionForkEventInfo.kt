/*
 * Validates a decoded map into one fork execution event. fromMap returns null when eventId,
 * forkId, requestId, phase or createdAt fails its check, while each optional field that fails is
 * simply left null.
 */
package com.norrovel.android.protocol

data class ExecutionForkEventInfo(
  val eventId: String,
  val forkId: String,
  val requestId: String,
  val phase: String,
  val createdAt: Long,
  val model: String? = null,
  val turn: Int? = null,
  val callId: String? = null,
  val toolName: String? = null,
  val summary: String? = null,
  val workflow: String? = null,
) {
  companion object {
    /**
     * Only these lifecycle names are accepted as a phase.
     */
    private val phases = setOf(
      "fork_started", "model_started", "model_completed", "tool_started", "tool_completed",
      "tool_failed", "fork_completed", "fork_failed", "fork_cancelled",
    )

    fun fromMap(map: Map<String, Any?>): ExecutionForkEventInfo? {
      val eventId = boundedString(map, "eventId", 160) ?: return null
      val forkId = boundedString(map, "forkId", 128) ?: return null
      val requestId = boundedString(map, "requestId", 128) ?: return null
      // An unrecognised phase rejects the whole event rather than being stored.
      val phase = boundedString(map, "phase", 32)?.takeIf { it in phases } ?: return null
      val workflow = boundedString(map, "workflow", 16)
      // Any Number is accepted, so a decoded Int or Long both work; a negative timestamp rejects
      // the event.
      val createdAt = (map["createdAt"] as? Number)?.toLong()?.takeIf { it >= 0 } ?: return null
      // A negative turn becomes null instead of rejecting the event.
      return ExecutionForkEventInfo(
        eventId = eventId,
        forkId = forkId,
        requestId = requestId,
        phase = phase,
        createdAt = createdAt,
        model = boundedString(map, "model", 128),
        turn = (map["turn"] as? Number)?.toInt()?.takeIf { it >= 0 },
        callId = boundedString(map, "callId", 128),
        toolName = boundedString(map, "toolName", 128),
        summary = boundedString(map, "summary", 512),
        workflow = workflow,
      )
    }
  }
}
