/*
 * Provides test doubles for phone actions. phoneArgs builds the argument map a phone action needs.
 * TestCalendarProvider keeps inserted events in memory and answers queries for calendars, single
 * events and instances from that same map.
 */
package com.norrovel.android.testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract

/** A phone action's tool arguments: the ids PhoneActionRequest.fromArgs requires, then extra. */
fun phoneArgs(action: String, actionId: String, vararg extra: Pair<String, Any?>): Map<String, Any?> =
  mapOf("action" to action, "actionId" to actionId, "requestId" to "request", "callId" to "call", "toolResultId" to "result") + extra

/**
 * The phone's calendar for tests (register it under CalendarContract.AUTHORITY): one writable
 * calendar, events in memory by id, and Instances listing the events that overlap the range in
 * its URI.
 */
class TestCalendarProvider : ContentProvider() {
  /**
   * Events keyed by id in insertion order; insert, update and delete change this map and query
   * reads it.
   */
  val events = linkedMapOf<Long, ContentValues>()

  override fun onCreate() = true

  /**
   * Picks the answer by the first path segment; any other segment yields an empty cursor.
   */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
    val cursor = MatrixCursor(projection)
    val path = uri.pathSegments
    when (path[0]) {
      "calendars" -> cursor.addRow(arrayOf<Any>(1L, 1))
      "events" -> events[ContentUris.parseId(uri)]?.let { event -> cursor.addRow(projection!!.map { event.get(it) }) }
      "instances" -> {
        // Instances URIs carry the range as the third and fourth segments, begin then end in
        // milliseconds.
        val (begin, end) = path[2].toLong() to path[3].toLong()
        // Overlap is strict at both ends: for a range of 1,000 to 2,000, an event ending at 1,000
        // or starting at 2,000 is left out.
        events.filter { (_, event) -> event.getAsLong(CalendarContract.Events.DTSTART) < end && event.getAsLong(CalendarContract.Events.DTEND) > begin }
          .forEach { (id, event) ->
            val values = mapOf(
              CalendarContract.Instances.EVENT_ID to id,
              CalendarContract.Instances.TITLE to event.getAsString(CalendarContract.Events.TITLE),
              CalendarContract.Instances.BEGIN to event.getAsLong(CalendarContract.Events.DTSTART),
              CalendarContract.Instances.END to event.getAsLong(CalendarContract.Events.DTEND),
              CalendarContract.Instances.EVENT_LOCATION to event.getAsString(CalendarContract.Events.EVENT_LOCATION),
              CalendarContract.Instances.CALENDAR_DISPLAY_NAME to "Phone",
            )
            cursor.addRow(projection!!.map { values[it] })
          }
      }
    }
    return cursor
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    // Ids follow the number of stored events, so the first insert gets 1 and the second 2.
    val id = events.size + 1L
    // Copies values so later changes to the caller's ContentValues don't reach the stored event.
    events[id] = ContentValues(values)
    return ContentUris.withAppendedId(uri, id)
  }

  /**
   * Merges the new values into the stored event; returns 1 when the id exists, else 0.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
    events[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
    if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0

  override fun getType(uri: Uri): String? = null
}
