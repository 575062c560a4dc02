package com.norrovel.android.peer

/**
 * retryAfterSeconds is 0 when allowed.
 */
internal data class PhonePhotoBudgetDecision(
    val allowed: Boolean,
    val retryAfterSeconds: Long,
)
