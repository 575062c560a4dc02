/*
 * Supplies ViewModel creation extras: the wrapped producer's result when one is given, otherwise
 * the activity's default extras.
 */
package com.norrovel.android.chat

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class AgentChatCreationExtrasProducer(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
