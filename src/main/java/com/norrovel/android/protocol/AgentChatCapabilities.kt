/*
 * Records which chat features a peer reports, parsed from an optional map.
 */
package com.norrovel.android.protocol

data class AgentChatCapabilities(
  val history: Boolean,
  val send: Boolean,
  val stop: Boolean,
  val attachments: Boolean,
  val approvals: Boolean,
  val questions: Boolean,
  val terminal: Boolean,
  val degraded: String? = null,
) {
  companion object {
    /**
     * A null map or missing key turns every feature off except terminal, which stays on unless the
     * value is exactly false. A non-string degraded becomes null.
     */
    fun fromMap(map: Map<String, Any?>?): AgentChatCapabilities =
      AgentChatCapabilities(
        history = map?.get("history") == true,
        send = map?.get("send") == true,
        stop = map?.get("stop") == true,
        attachments = map?.get("attachments") == true,
        approvals = map?.get("approvals") == true,
        questions = map?.get("questions") == true,
        terminal = map?.get("terminal") != false,
        degraded = map?.get("degraded") as? String,
      )
  }
}
