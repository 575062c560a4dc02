/*
 * Records a session entering an attention status and when it happened.
 */
package com.norrovel.android.notifications

import com.norrovel.android.protocol.SessionInfo

data class AgentStateAlert(
    val session: SessionInfo,
    val status: String,
    val occurredAt: Long
)
