package com.norrovel.android.brain

import android.media.MediaRecorder.AudioSource

/**
 * A call-tuned source, so the platform may apply echo cancellation.
 */
internal fun voiceCaptureAudioSource(): Int =
    AudioSource.VOICE_COMMUNICATION
