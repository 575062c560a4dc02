/*
 * Persists WatchSettings in a private SharedPreferences file, one key per field. load and save
 * clamp the battery level to 0..100 and the report time to at least 0. A missing battery level is
 * stored as an absent key, so null survives a round trip. updateTelemetry and updateConnection
 * load the current settings, change a few fields and save them back, doing nothing while no device
 * address is paired.
 */
package com.norrovel.android.watch

import android.content.Context
import androidx.core.content.edit

/** Phone-side watch pairing and latest watch telemetry. */
object WatchSettingsStore {
    private const val PREFERENCES = "norrovel_watch"
    private const val DEVICE_ADDRESS = "device_address"
    private const val DEVICE_NAME = "device_name"
    private const val TRANSPORT = "transport"
    private const val BATTERY_LEVEL = "battery_level"
    private const val LAST_REPORTED_AT = "last_reported_at"
    private const val CONNECTED = "connected"

    fun load(context: Context): WatchSettings {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return WatchSettings(
            deviceAddress = preferences.getString(DEVICE_ADDRESS, "").orEmpty(),
            deviceName = preferences.getString(DEVICE_NAME, "").orEmpty(),
            transport = WatchTransport.fromWireName(preferences.getString(TRANSPORT, null)),
            batteryLevel = if (preferences.contains(BATTERY_LEVEL)) {
                // The contains check distinguishes a stored level from none, so the 0 default here
                // is never read as a real level.
                preferences.getInt(BATTERY_LEVEL, 0).coerceIn(0, 100)
            } else {
                null
            },
            lastReportedAt = preferences.getLong(LAST_REPORTED_AT, 0L).coerceAtLeast(0L),
            connected = preferences.getBoolean(CONNECTED, false),
        )
    }

    fun save(context: Context, settings: WatchSettings) {
        // The androidx edit helper applies changes asynchronously unless commit is requested.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit {
            putString(DEVICE_ADDRESS, settings.deviceAddress)
            putString(DEVICE_NAME, settings.deviceName)
            putString(TRANSPORT, settings.transport.wireName)
            if (settings.batteryLevel == null) {
                remove(BATTERY_LEVEL)
            } else {
                putInt(BATTERY_LEVEL, settings.batteryLevel.coerceIn(0, 100))
            }
            putLong(LAST_REPORTED_AT, settings.lastReportedAt.coerceAtLeast(0L))
            putBoolean(CONNECTED, settings.connected)
        }
    }

    fun updateTelemetry(context: Context, batteryLevel: Int, reportedAt: Long) {
        val current = load(context)
        // Telemetry is dropped while unpaired; a report also marks the watch as connected.
        if (!current.paired) return
        save(
            context,
            current.copy(
                batteryLevel = batteryLevel.coerceIn(0, 100),
                lastReportedAt = reportedAt.coerceAtLeast(0L),
                connected = true,
            ),
        )
    }

    fun updateConnection(context: Context, connected: Boolean) {
        val current = load(context)
        // The write is skipped when the stored flag already matches.
        if (!current.paired || current.connected == connected) return
        save(context, current.copy(connected = connected))
    }

    fun clear(context: Context) {
        // Removes every key, so the next load returns default, unpaired settings.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit { clear() }
    }
}
