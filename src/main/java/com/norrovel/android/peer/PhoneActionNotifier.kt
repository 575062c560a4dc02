/*
 * Posts a high-priority notification that lets the user open `PhoneActionActivity` for a pending
 * phone action, and removes it later. The notification id and the `PendingIntent` request code
 * both come from `actionId.hashCode()`. As a result, `show` and `dismiss` for the same actionId
 * address the same notification, and showing it again replaces the earlier one.
 */
package com.norrovel.android.peer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.norrovel.android.R

object PhoneActionNotifier {
    private const val CHANNEL_ID = "phone_action_approval"

    fun show(context: Context, request: PhoneActionRequest) {
        // Registering a channel that already exists does not create a duplicate, so this runs on
        // every call.
        createChannel(context)
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // On Android 13 and later without the notification permission, nothing is posted and
            // the caller is not told.
            return
        }
        val intent = PhoneActionActivity.intent(context, request.actionId)
        // `FLAG_UPDATE_CURRENT` refreshes the extras of an existing intent with the same request
        // code. `FLAG_IMMUTABLE` stops the receiver from changing the intent.
        val pending = PendingIntent.getActivity(
            context,
            request.actionId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.phone_action_notification_title))
            .setContentText(
                context.getString(
                    R.string.phone_action_notification_detail,
                    phoneActionLabel(context, request.action)
                )
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(context).notify(request.actionId.hashCode(), notification)
    }

    fun dismiss(context: Context, actionId: String) {
        // Uses the same hash-based id as `show`, so it cancels only that action's notification.
        NotificationManagerCompat.from(context).cancel(actionId.hashCode())
    }

    private fun createChannel(context: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.phone_action_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }
}
