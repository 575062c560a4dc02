package com.norrovel.android.chat

import com.norrovel.android.data.ConnectionSettings

/** Concrete navigation derived from a session pin. */
data class SessionNavigation(
    val profile: ConnectionSettings?,
    val selectProfileKey: String?,
)
