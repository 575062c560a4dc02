package com.norrovel.android.peer

/**
 * Outcome of one phone action, stored by PhoneActionStore and read back by status and cancel.
 */
data class PhoneActionResult(
    val actionId: String,
    val action: String,
    val state: String,
    val summary: String,
    val data: Map<String, Any?> = emptyMap(),
)
