package com.norrovel.android.peer

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import java.util.Calendar

object PhoneAlarmAction {
    private val weekdays = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")

    /**
     * Opens the system alarm screen filled in from the request, without skipping its UI. The hour
     * and minutes are scheduledAt in the phone's time zone; repeatDays "sun".."sat" become
     * Calendar.SUNDAY..SATURDAY.
     */
    fun createIntent(context: Context, request: PhoneActionRequest): Intent {
        val time = Calendar.getInstance().apply {
            timeInMillis = parsePhoneIsoTime(requireNotNull(request.scheduledAt))
        }
        return Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, time.get(Calendar.HOUR_OF_DAY))
            .putExtra(AlarmClock.EXTRA_MINUTES, time.get(Calendar.MINUTE))
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
            .apply {
                request.title?.let { putExtra(AlarmClock.EXTRA_MESSAGE, it) }
                if (request.repeatDays.isNotEmpty()) {
                    putIntegerArrayListExtra(
                        AlarmClock.EXTRA_DAYS,
                        ArrayList(request.repeatDays.map { weekdays.indexOf(it) + Calendar.SUNDAY }),
                    )
                }
            }
    }
}
