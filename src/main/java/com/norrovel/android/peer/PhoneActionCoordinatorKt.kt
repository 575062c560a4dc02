/*
 * Gives the localized label used in phone action summaries for a given action name.
 */
@file:JvmName("PhoneActionCoordinatorKt")

package com.norrovel.android.peer

import android.content.Context
import com.norrovel.android.R

/**
 * Each listed action maps to its own string resource, resolved through the given context; any
 * action not listed, such as an unknown name, gets the app name string as its label.
 */
internal fun phoneActionLabel(context: Context, action: String): String {
    return context.getString(
        when (action) {
            "call.speaker.set" -> R.string.phone_action_speaker_set
            "photo.count" -> R.string.phone_action_photo_count
            "photo.fetch" -> R.string.phone_action_photo_fetch
            "photo.edit" -> R.string.phone_action_photo_edit
            "todo.list" -> R.string.phone_action_todo_list
            "todo.create" -> R.string.phone_action_todo_create
            "todo.update" -> R.string.phone_action_todo_update
            "todo.delete" -> R.string.phone_action_todo_delete
            "todo.complete" -> R.string.phone_action_todo_complete
            "calendar.list" -> R.string.phone_action_calendar_list
            "calendar.create" -> R.string.phone_action_calendar_create
            "calendar.update" -> R.string.phone_action_calendar_update
            "calendar.delete" -> R.string.phone_action_calendar_delete
            "alarm.create" -> R.string.phone_action_alarm_create
            else -> R.string.app_name
        },
    )
}
