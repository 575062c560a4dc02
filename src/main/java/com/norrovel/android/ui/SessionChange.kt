/*
 * Flags which card sections changed between two versions of a session; merge ORs the flags, so
 * several pending payloads act as one.
 */
package com.norrovel.android.ui

data class SessionChange(
    val meta: Boolean = false,
    val preview: Boolean = false,
    val status: Boolean = false
) {
    fun merge(other: SessionChange) = SessionChange(
        meta = meta || other.meta,
        preview = preview || other.preview,
        status = status || other.status
    )
}
