/*
 * Lists the codes placed in the type byte of a link fragment header, and each code must fit in
 * 0..255. They fall into groups: 1 to 5, 16 to 24, 32 and 33, and 48 to 53.
 */
package com.norrovel.android.watch

object WatchMessageType {
    const val HELLO = 1

    const val PROVISION = 2

    const val PROVISIONED = 3

    const val WATCH_STATUS = 4

    const val MOTION_STATUS = 5

    const val VOICE_START = 16

    const val VOICE_INPUT_PCM = 17

    const val VOICE_COMMIT = 18

    const val VOICE_CANCEL = 19

    const val VOICE_READY = 20

    const val VOICE_OUTPUT_PCM = 21

    const val VOICE_TEXT = 22

    const val VOICE_STATUS = 23

    const val VOICE_STOP = 24

    const val AGENT_NOTIFICATION = 32

    const val OPEN_CONVERSATION = 33

    const val ACTIVITY_SNAPSHOT = 48

    const val NAVIGATION_CUE = 49

    const val DAILY_SNAPSHOT = 50

    const val WORK_SNAPSHOT = 51

    const val ACTIVITY_COMMAND = 52

    const val PHONE_ACTION = 53
}
