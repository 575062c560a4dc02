/*
 * Function object that calls the activity's sendPrompt when invoked.
 */
package com.norrovel.android.chat

private class AgentChatEditorActionHandler(private val activity: AgentChatActivity) : () -> Unit {
    override fun invoke() {
        activity.sendPrompt()
    }
}
