package com.norrovel.android.chat

import org.json.JSONObject

/**
 * Adapter that hands each surface message to the activity unchanged.
 */
private class AgentChatReplaceSurfaceHandler(private val activity: AgentChatActivity) : (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        activity.onSurfaceMessage(message)
    }
}
