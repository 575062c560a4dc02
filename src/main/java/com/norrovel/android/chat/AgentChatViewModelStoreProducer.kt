/*
 * Function object returning the activity's ViewModelStore each time it is invoked.
 */
package com.norrovel.android.chat

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class AgentChatViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
