/*
 * Plain value holder for one session's title, summary, status and priority.
 */
package com.norrovel.android.watch

data class ZeppBridgeAgent(
    val sessionId: String,
    val title: String,
    val summary: String,
    val status: String,
    val priority: Int
)
