/*
 * Events a segmenter reports per frame across one voice turn.
 */
package com.norrovel.android.brain

enum class VoiceTurnEvent {
    NONE,
    STARTED,
    ACTIVE,
    ENDED
}
