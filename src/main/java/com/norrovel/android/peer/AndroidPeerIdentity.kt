package com.norrovel.android.peer

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * This install's peer identity. The device id is made once and kept in private
 * SharedPreferences, so it stays the same until the app's data is cleared.
 */
object AndroidPeerIdentity {
    private const val PREFERENCES = "norrovel_peer_identity"
    private const val KEY_DEVICE_ID = "device_id"

    @Synchronized
    fun deviceId(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /**
     * For example "Google Pixel 8"; a model that already starts with the manufacturer is used as is.
     */
    fun displayName(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
        else "${Build.MANUFACTURER} ${Build.MODEL}"
}
