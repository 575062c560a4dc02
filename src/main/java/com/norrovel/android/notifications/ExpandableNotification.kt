/*
 * Builds and refreshes agent notifications whose expanded view shows the reply rendered from
 * markdown. updateIfCurrent finds a posted notification by id and details token, rebuilds it from
 * its own settings, runs apply with the new content and posts it again silently. apply is the
 * shared styling step: it cleans and caps the title and body, then fills both the collapsed text
 * and the BigTextStyle view.
 */
package com.norrovel.android.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.norrovel.android.R
import io.noties.markwon.Markwon

object ExpandableNotification {
    /**
     * Extras key whose string value must equal the token passed to updateIfCurrent.
     */
    const val DETAILS_TOKEN = "notificationDetailsToken"

    fun updateIfCurrent(
        context: Context,
        notificationId: Int,
        token: String,
        content: AgentNotificationContent,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only update the notification if it is still showing with the same details token
        val active = manager.activeNotifications
            .firstOrNull {
                // If the notification was dismissed or now carries another token, the method
                // returns and nothing is posted.
                it.id == notificationId &&
                    it.notification.extras.getString(DETAILS_TOKEN) == token
            }
            ?: return
        val original = active.notification ?: return
        // Building from the posted notification keeps its existing settings, so only the fields
        // set in apply change.
        val builder = NotificationCompat.Builder(context, original)
        apply(
            context = context,
            builder = builder,
            title = content.title,
            body = content.body.ifBlank { context.getString(R.string.notification_no_reply) },
            source = original.extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT)?.toString().orEmpty(),
        )
        try {
            // Silent so that the update does not alert again; a SecurityException drops the
            // update.
            manager.notify(notificationId, builder.setSilent(true).build())
        } catch (_: SecurityException) {
        }
    }

    fun apply(
        context: Context,
        builder: NotificationCompat.Builder,
        title: String,
        body: String,
        source: String,
    ): NotificationCompat.Builder {
        // The title is cleaned again here, with the app name as the fallback.
        val safeTitle = AgentNotificationContent.title(title, context.getString(R.string.app_name))
        val safeDetail = AgentNotificationContent.bounded(body, AgentNotificationContent.BODY_LIMIT)
        // The rendered text is used for both the collapsed and the expanded views.
        val markdown = Markwon.create(context).toMarkdown(safeDetail)
        return builder
            .setContentTitle(safeTitle)
            .setContentText(markdown)
            .setSubText(source)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(safeTitle)
                    .bigText(markdown)
                    .setSummaryText(source),
            )
            .setOnlyAlertOnce(true)
    }
}
