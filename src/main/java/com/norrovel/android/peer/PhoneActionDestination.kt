/*
 * Screens a phone action can open; phoneActionDestination picks one.
 */
package com.norrovel.android.peer

internal enum class PhoneActionDestination {
  APPROVAL,
  ALARMS,
  CALENDAR,
  DETAILS,
}
