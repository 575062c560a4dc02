/*
 * Function object returning the activity's default ViewModelProvider.Factory each time it is
 * invoked.
 */
package com.norrovel.android.chat

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class AgentChatViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
