package com.norrovel.android.peer

/**
 * One automatic photo grant: when it was given (epoch ms) and how many items it covered.
 */
internal data class PhonePhotoAccessGrant(
    val at: Long,
    val count: Int,
)
