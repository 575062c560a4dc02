/*
 * Posts a high-importance notification that, when tapped, opens the remote desktop screen for the
 * given host. On API 26 and later the channel is created on every call before posting. The id
 * string's hash serves as both the PendingIntent request code and the notification id, so repeated
 * calls with the same id replace one notification instead of stacking new ones.
 */
package com.norrovel.android.desktop

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norrovel.android.R

object DesktopAttention {
    fun notify(context: Context, id: String, hostId: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    "desktop_attention",
                    context.getString(R.string.remote_desktop),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // FLAG_UPDATE_CURRENT makes a later call with the same id refresh the intent extras, so
        // the tap opens the latest hostId.
        val pending = PendingIntent.getActivity(
            context,
            id.hashCode(),
            RemoteDesktopActivity.intent(context, hostId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, "desktop_attention")
            .setSmallIcon(R.drawable.ic_desktop)
            .setContentTitle(context.getString(R.string.remote_desktop))
            .setContentText(context.getString(R.string.desktop_attention_detail))
            .setContentIntent(pending)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // A SecurityException, such as when notification permission is refused, is swallowed, so
        // the alert is silently dropped.
        try {
            NotificationManagerCompat.from(context).notify(id.hashCode(), notification)
        } catch (_: SecurityException) {
        }
    }
}
