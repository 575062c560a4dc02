/*
 * Restarts agent monitoring after the device boots or the app is updated, but only when the saved
 * settings enable the connection and notifications may be posted. A paired watch is then synced as
 * well.
 */
package com.norrovel.android.notifications

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.watch.WatchGatewayService
import com.norrovel.android.watch.WatchSettingsStore

class AgentMonitorBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action !in SUPPORTED_ACTIONS) return
        if (!SettingsStore.load(context).connectionEnabled) return
        // Before Android 13 there is no runtime grant for posting notifications, so the check
        // passes there.
        val notificationAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!notificationAllowed) return
        AgentMonitorService.start(context)
        if (WatchSettingsStore.load(context).paired) WatchGatewayService.sync(context)
    }

    private companion object {
        val SUPPORTED_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED
        )
    }
}
