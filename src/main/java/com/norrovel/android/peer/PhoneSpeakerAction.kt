/*
 * Sets the call speaker route to the required enabled flag through VoiceCallSpeakerController,
 * throws when the route was not applied, and otherwise returns a completed result whose summary
 * and data reflect the controller's reported state.
 */
package com.norrovel.android.peer

import android.content.Context
import com.norrovel.android.brain.VoiceCallSpeakerController

object PhoneSpeakerAction {
  fun execute(context: Context, request: PhoneActionRequest): PhoneActionResult {
    val enabled = request.enabled ?: throw IllegalArgumentException("missing enabled")
    val state = VoiceCallSpeakerController.set(context, enabled)
    if (!state.applied) throw IllegalStateException("当前设备无法切换通话音频路由")
    return PhoneActionResult(
      actionId = request.actionId,
      action = request.action,
      state = "completed",
      summary = if (state.enabled) "已打开外放" else "已关闭外放",
      data = mapOf("enabled" to state.enabled, "callActive" to state.callActive),
    )
  }
}
