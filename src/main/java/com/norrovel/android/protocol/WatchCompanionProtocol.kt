/*
 * Groups integer message codes and version numbers for the watch companion link, with codes 48
 * through 53 each distinct.
 */
package com.norrovel.android.protocol

object WatchCompanionProtocol {
    const val ACTIVITY_COMMAND: Int = 52
    const val ACTIVITY_SNAPSHOT: Int = 48
    const val ACTION_VERSION: Int = 1
    const val ACTIVITY_VERSION: Int = 2
    const val NAVIGATION_CUE: Int = 49
    const val DAILY_SNAPSHOT: Int = 50
    const val WORK_SNAPSHOT: Int = 51
    const val PHONE_ACTION: Int = 53
    const val ELEVATION_OFFSET_DECIMETERS: Int = 100_000
}
