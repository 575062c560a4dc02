/*
 * Plain record of one watch activity entry as kept in history.
 */
package com.norrovel.android.watch

data class ZeppWatchActivity(
    val kind: String,
    val state: String,
    val title: String,
    val summary: String,
    val sessionId: String,
    val occurredAt: Long,
)
