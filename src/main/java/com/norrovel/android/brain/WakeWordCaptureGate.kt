/*
 * Runs on-device wake-word detection on each audio frame while the session is in standby, keeping
 * the latest twelve frames as pre-roll. When detection fires and the session accepts the wake, the
 * buffered frames become the approved pre-roll and onWake runs. The approved pre-roll can be taken
 * once. accept returns the session generation only while the session is ACTIVE.
 */
package com.norrovel.android.brain

import android.content.Context
import java.io.IOException

/** Owns wake-word detection and the bounded local-only dormant pre-roll. */
class WakeWordCaptureGate(
    private val context: Context,
    private val session: VoiceWakeSession,
    private val keyword: () -> String,
    private val onWake: () -> Unit
) : AutoCloseable {
    private var detector: OnDeviceWakeWord? = null
    private var detectorWord: String? = null
    private var detectorEpoch = -1L
    private val preRoll = ArrayDeque<ShortArray>()
    private var approvedPreRoll: List<ShortArray> = emptyList()

    /** Only the returned epoch is eligible for remote forwarding. */
    @Throws(IOException::class)
    fun accept(samples: ShortArray, now: Long): Long? {
        if (session.state == VoiceWakeSession.State.STOPPED) return null
        if (session.localStandby) {
            val word = keyword()
            // A changed keyword closes the old detector and clears both buffers before a new
            // detector is built.
            if (detectorWord != word) {
                close()
                detector = OnDeviceWakeWord(context, word)
                detectorWord = word
            }
            // A new generation, for example after park, resets the detector and drops pre-roll
            // from the previous standby.
            if (detectorEpoch != session.generation) {
                detector?.reset()
                detectorEpoch = session.generation
                preRoll.clear()
            }
            if (detector?.accept(samples) == true && session.wake(now)) {
                approvedPreRoll = preRoll.toList()
                preRoll.clear()
                onWake()
            } else {
                // Stores a copy so later changes to the caller's array do not alter the buffer;
                // beyond 12 queued frames, the oldest is dropped.
                preRoll.addLast(samples.copyOf())
                while (preRoll.size > PRE_ROLL_FRAMES) preRoll.removeFirst()
            }
        }
        return session.generation.takeIf {
            session.state == VoiceWakeSession.State.ACTIVE
        }
    }

    fun takeApprovedPreRoll(): List<ShortArray> {
        val frames = approvedPreRoll
        approvedPreRoll = emptyList()
        return frames
    }

    override fun close() {
        detector?.close()
        detector = null
        detectorWord = null
        preRoll.clear()
        approvedPreRoll = emptyList()
    }

    companion object {
        const val PRE_ROLL_FRAMES = 12
    }
}
