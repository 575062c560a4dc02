/*
 * Opens the right place for a stored phone action. It reads the request and result for an id from
 * PhoneActionStore and has phoneActionDestination choose a destination. It then starts the
 * approval screen, the alarm list or a calendar view, or shows the result summary in a dialog.
 * canOpen runs the same lookup but starts nothing.
 */
package com.norrovel.android.peer

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import android.provider.CalendarContract
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.norrovel.android.R

internal object PhoneActionNavigation {
  fun canOpen(context: Context, actionId: String): Boolean {
    val store = PhoneActionStore(context)
    return phoneActionDestination(store.load(actionId), store.result(actionId)) != null
  }

  /**
   * Returns false only when no destination exists; once one is chosen it returns true, even if the
   * fallback dialog was shown.
   */
  fun open(context: Context, actionId: String): Boolean {
    val store = PhoneActionStore(context)
    val request = store.load(actionId)
    val result = store.result(actionId)
    val destination = phoneActionDestination(request, result) ?: return false
    try {
      when (destination) {
        PhoneActionDestination.APPROVAL -> PhoneActionActivity.open(context, actionId)
        PhoneActionDestination.ALARMS ->
          context.startActivity(Intent(AlarmClock.ACTION_SHOW_ALARMS))
        PhoneActionDestination.CALENDAR -> {
          // A calendar.delete result, or an eventId that is missing, non-numeric or not positive,
          // falls back to the calendar app's main screen; eventId "42" views event 42.
          val eventId = result
            ?.takeUnless { it.action == "calendar.delete" }
            ?.data
            ?.get("eventId")
            ?.toString()
            ?.toLongOrNull()
            ?.takeIf { it > 0 }
          val intent = if (eventId != null) {
            Intent(
              Intent.ACTION_VIEW,
              ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            )
          } else {
            Intent.makeMainSelectorActivity(
              Intent.ACTION_MAIN,
              Intent.CATEGORY_APP_CALENDAR,
            )
          }
          context.startActivity(intent)
        }
        PhoneActionDestination.DETAILS -> showDetails(
          context,
          result?.summary.orEmpty(),
        )
      }
    } catch (_: ActivityNotFoundException) {
      // A missing handler app and a refused launch both end in the same unavailable message rather
      // than an exception.
      showDetails(context, context.getString(R.string.phone_action_app_unavailable))
    } catch (_: SecurityException) {
      showDetails(context, context.getString(R.string.phone_action_app_unavailable))
    }
    return true
  }

  private fun showDetails(context: Context, text: String) {
    MaterialAlertDialogBuilder(context)
      .setMessage(text)
      .setPositiveButton(android.R.string.ok, null)
      .show()
  }
}

/**
 * Returns null only when both the request and the result are absent.
 */
internal fun phoneActionDestination(
  request: PhoneActionRequest?,
  result: PhoneActionResult?,
): PhoneActionDestination? {
  if (result == null) {
    return if (request == null) null else PhoneActionDestination.APPROVAL
  }
  // awaiting_user without a stored request is not approval; it falls through to DETAILS below.
  if (result.state == "awaiting_user" && request != null) {
    return PhoneActionDestination.APPROVAL
  }
  // Only completed alarm or calendar results open another app; any other completed action shows
  // details.
  if (result.state != "completed") return PhoneActionDestination.DETAILS
  return when (result.action) {
    "alarm.create" -> PhoneActionDestination.ALARMS
    "calendar.create",
    "calendar.update",
    "calendar.delete",
    "calendar.list",
    -> PhoneActionDestination.CALENDAR
    else -> PhoneActionDestination.DETAILS
  }
}
