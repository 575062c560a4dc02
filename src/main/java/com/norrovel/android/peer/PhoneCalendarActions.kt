/*
 * Handles calendar peer actions by their action string: it reads, creates, updates or deletes
 * device events through the Android calendar content provider, and each action returns a
 * PhoneActionResult with a status, a message and a map of values. Listing queries event
 * occurrences between two parsed times. It keeps at most 30 rows with shortened text, and it
 * cancels the query after 15 seconds through a shared scheduler or through the caller's signal.
 * Creating first picks a writable calendar. Updating checks the new time range against the stored
 * one, then writes only the supplied fields. Updating and deleting fail when no row matches the
 * event ID.
 */
package com.norrovel.android.peer

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.provider.CalendarContract
import android.util.Log
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object PhoneCalendarActions {
    private const val TAG = "NorrovelCalendar"
    private const val MAX_EVENTS = 30
    private const val QUERY_TIMEOUT_SECONDS = 15L
    /**
     * One daemon thread, shared by every list call, runs only the timeout tasks and does not keep
     * the process alive.
     */
    private val timeoutExecutor = Executors.newSingleThreadScheduledExecutor { work ->
        Thread(work, "norrovel-calendar-timeout").apply { isDaemon = true }
    }

    /**
     * An unknown action throws IllegalStateException from error(). Only list uses the cancellation
     * signal.
     */
    fun execute(
        context: Context,
        request: PhoneActionRequest,
        cancellationSignal: CancellationSignal? = null,
    ): PhoneActionResult = when (request.action) {
        "calendar.list" -> list(context, request, cancellationSignal)
        "calendar.create" -> create(context, request)
        "calendar.update" -> update(context, request)
        "calendar.delete" -> delete(context, request)
        else -> error("unsupported calendar action")
    }

    private fun list(
        context: Context,
        request: PhoneActionRequest,
        externalCancellation: CancellationSignal?,
    ): PhoneActionResult {
        // A missing bound throws IllegalArgumentException from requireNotNull. Equal start and end
        // times are rejected as well.
        val start = parseTime(requireNotNull(request.startsAt))
        val end = parseTime(requireNotNull(request.endsAt))
        require(end > start) { "日历结束时间必须晚于开始时间" }
        // The Instances URI takes the range as two appended path segments, begin then end. The
        // provider returns one row per occurrence, so a recurring event can appear several times.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, start); ContentUris.appendId(it, end) }
            .build()
        // The cursor below reads columns by index 0 to 5, so this order must match it.
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
        )
        val events = mutableListOf<Map<String, Any?>>()
        // The query is cancelled once the deadline passes so it cannot block indefinitely.
        val cancellationSignal = externalCancellation ?: CancellationSignal()
        // This flag tells the catch block whether the cancellation came from the timeout or from
        // outside.
        val timedOut = AtomicBoolean(false)
        val timeout = timeoutExecutor.schedule(
            {
                timedOut.set(true)
                cancellationSignal.cancel()
            },
            QUERY_TIMEOUT_SECONDS,
            TimeUnit.SECONDS,
        )
        val startedAt = System.nanoTime()
        try {
            // Rows come sorted by BEGIN ascending, so the 30-row cap keeps the earliest
            // occurrences. A null cursor leaves the list empty.
            context.contentResolver.query(
                uri,
                projection,
                null,
                null,
                "${CalendarContract.Instances.BEGIN} ASC",
                cancellationSignal,
            )?.use { cursor ->
                while (cursor.moveToNext() && events.size < MAX_EVENTS) {
                    // Times are sent as decimal strings of the stored longs. A null title becomes
                    // an empty string cut to 200 characters, while a null location or calendar
                    // name stays null.
                    events += mapOf(
                        "eventId" to cursor.getLong(0).toString(),
                        "title" to (cursor.getString(1) ?: "").take(200),
                        "startsAt" to cursor.getLong(2).toString(),
                        "endsAt" to cursor.getLong(3).toString(),
                        "location" to cursor.getString(4)?.take(300),
                        "calendar" to cursor.getString(5)?.take(160),
                    )
                }
            }
        } catch (error: OperationCanceledException) {
            // A timeout becomes an IllegalStateException with a retry hint. A cancellation from
            // the caller is rethrown unchanged.
            if (timedOut.get()) {
                error("Calendar query timed out after ${QUERY_TIMEOUT_SECONDS}s; retry when the phone is responsive")
            }
            throw error
        } finally {
            // Cancelling the pending task stops it from cancelling the signal later, after the
            // query has already finished. Passing false means a task that is already running is
            // not interrupted.
            timeout.cancel(false)
            // This line also runs on failure, so the logged count is the number of rows collected
            // before the error.
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            Log.i(TAG, "calendar.list elapsedMs=$elapsedMs count=${events.size}")
        }
        return PhoneActionResult(
            request.actionId,
            request.action,
            "completed",
            "已读取该时间段的 ${events.size} 个日历事件",
            mapOf("events" to events, "startsAt" to start.toString(), "endsAt" to end.toString()),
        )
    }

    private fun create(context: Context, request: PhoneActionRequest): PhoneActionResult {
        // The calendar is chosen before the times are parsed, so a device with no writable
        // calendar fails first.
        val calendarId = writableCalendarId(context)
        val start = parseTime(requireNotNull(request.startsAt))
        val end = parseTime(requireNotNull(request.endsAt))
        require(end > start) { "日历结束时间必须晚于开始时间" }
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, requireNotNull(request.title))
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, end)
            // The event is stored in the device's default time zone ID.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            request.description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            request.location?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
        }
        // A null URI from insert throws IllegalStateException. The new event ID is parsed from the
        // last path segment of the returned URI.
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?: error("无法创建日历事件")
        return PhoneActionResult(
            request.actionId,
            request.action,
            "completed",
            "已创建日历事件：${request.title}",
            mapOf("eventId" to ContentUris.parseId(uri).toString(), "startsAt" to start.toString(), "endsAt" to end.toString()),
        )
    }

    private fun update(context: Context, request: PhoneActionRequest): PhoneActionResult {
        // A missing ID throws IllegalArgumentException, and a non-numeric ID throws
        // IllegalStateException.
        val eventId = requireNotNull(request.eventId).toLongOrNull() ?: error("日历事件 ID 无效")
        val start = request.startsAt?.let(::parseTime)
        val end = request.endsAt?.let(::parseTime)
        // A moved start or end is checked against the other one, stored when the request leaves it
        // out, so the event still ends after it starts.
        if (start != null || end != null) {
            // If the row is missing, stored is null, and the check below runs only when the
            // request gives both bounds. A null stored DTEND becomes null through takeUnless.
            // Example: stored times 1000 to 2000 and a request with only end=900 give newStart
            // 1000 and newEnd 900, so the update is rejected.
            val stored = context.contentResolver.query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                arrayOf(CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) to cursor.getLong(1).takeUnless { cursor.isNull(1) } else null
            }
            val newStart = start ?: stored?.first
            val newEnd = end ?: stored?.second
            if (newStart != null && newEnd != null) require(newEnd > newStart) { "日历结束时间必须晚于开始时间" }
        }
        // Fields the request leaves null are not put, so the provider keeps their stored values.
        val values = ContentValues().apply {
            request.title?.let { put(CalendarContract.Events.TITLE, it) }
            request.description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            request.location?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
            start?.let { put(CalendarContract.Events.DTSTART, it) }
            end?.let { put(CalendarContract.Events.DTEND, it) }
        }
        val updated = context.contentResolver.update(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            values,
            null,
            null,
        )
        // A count of 0, meaning no row matched the ID, throws IllegalArgumentException.
        require(updated > 0) { "没有找到要修改的日历事件" }
        return PhoneActionResult(request.actionId, request.action, "completed", "已更新日历事件", mapOf("eventId" to eventId.toString()))
    }

    private fun delete(context: Context, request: PhoneActionRequest): PhoneActionResult {
        val eventId = requireNotNull(request.eventId).toLongOrNull() ?: error("日历事件 ID 无效")
        val deleted = context.contentResolver.delete(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            null,
            null,
        )
        require(deleted > 0) { "没有找到要删除的日历事件" }
        return PhoneActionResult(request.actionId, request.action, "completed", "已删除日历事件", mapOf("eventId" to eventId.toString()))
    }

    /**
     * Only visible calendars with access level contributor or higher qualify. The first primary
     * calendar wins, otherwise the first row in provider order is used. A null cursor or no rows
     * ends in error().
     */
    private fun writableCalendarId(context: Context): Long {
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY),
            "${CalendarContract.Calendars.VISIBLE}=1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null,
        )?.use { cursor ->
            var fallback: Long? = null
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // Keeps the first ID seen and ignores later ones.
                fallback = fallback ?: id
                if (cursor.getInt(1) == 1) return id
            }
            if (fallback != null) return fallback
        }
        error("没有可写入的日历")
    }

    private fun parseTime(value: String): Long = parsePhoneIsoTime(value)
}
