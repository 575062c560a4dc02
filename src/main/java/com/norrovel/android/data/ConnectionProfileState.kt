package com.norrovel.android.data

/** List of connection profiles plus the currently selected key. */
data class ConnectionProfileState(
    val profiles: List<ConnectionSettings>,
    val activeKey: String?,
)
