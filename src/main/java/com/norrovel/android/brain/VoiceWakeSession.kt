/*
 * Tracks a voice session through STOPPED, WAITING, ACTIVE and DRAINING under one lock. Every
 * change of state bumps generation, so callers can tell stale work from current work. In wake-word
 * mode, start waits for wake, finishInput drains and park returns the session to WAITING. Other
 * modes start ACTIVE and never drain or park. Speech and response counters decide when a finished
 * answer lets shouldPark return true.
 */
package com.norrovel.android.brain

/** Serialized wake-word voice-turn lifecycle. */
class VoiceWakeSession {
    enum class State { STOPPED, WAITING, ACTIVE, DRAINING }

    @Volatile
    var state: State = State.STOPPED
        private set

    /**
     * Callers receive this value as an epoch. forward and finishInput(epoch, ...) reject any epoch
     * taken before a later start, wake, finishInput, park or stop.
     */
    @Volatile
    var generation: Long = 0
        private set

    private var mode = VoiceInteractionMode.CONTINUOUS
    private var activatedAt = 0L
    private var answerFinishedAt: Long? = null
    private var toolsActive = false
    private var speechGeneration = 0L
    /**
     * -1 means no response has started since the last start or wake, so responseFinished cannot
     * match a speechGeneration of 0 until responseStarted runs.
     */
    private var responseSpeechGeneration = -1L

    val localStandby: Boolean get() = state == State.WAITING || state == State.DRAINING
    val canDrainAuthorizedAudio: Boolean
        get() = state == State.ACTIVE || state == State.DRAINING

    @Synchronized
    fun start(mode: VoiceInteractionMode, now: Long) {
        this.mode = mode
        generation += 1
        state = if (mode == VoiceInteractionMode.WAKE_WORD) {
            State.WAITING
        } else {
            State.ACTIVE
        }
        activatedAt = now
        answerFinishedAt = null
        toolsActive = false
        speechGeneration = 0L
        responseSpeechGeneration = -1L
    }

    @Synchronized
    fun wake(now: Long): Boolean {
        if (!localStandby) return false
        generation += 1
        state = State.ACTIVE
        activatedAt = now
        answerFinishedAt = null
        speechGeneration = 0L
        responseSpeechGeneration = -1L
        return true
    }

    @Synchronized
    fun finishInput(): Boolean {
        if (state != State.ACTIVE || mode != VoiceInteractionMode.WAKE_WORD) return false
        generation += 1
        state = State.DRAINING
        return true
    }

    @Synchronized
    fun finishInput(epoch: Long, sealAuthorizedInput: () -> Unit): Boolean {
        if (generation != epoch || state != State.ACTIVE ||
            mode != VoiceInteractionMode.WAKE_WORD
        ) {
            return false
        }
        sealAuthorizedInput()
        return finishInput()
    }

    @Synchronized
    fun userSpeech() {
        speechGeneration += 1L
        answerFinishedAt = null
    }

    @Synchronized
    fun responseStarted() {
        responseSpeechGeneration = speechGeneration
        answerFinishedAt = null
    }

    @Synchronized
    fun toolActivity(active: Boolean) {
        toolsActive = active
        answerFinishedAt = null
    }

    @Synchronized
    fun responseFinished(hasAnswer: Boolean, now: Long) {
        if (hasAnswer &&
            canDrainAuthorizedAudio &&
            responseSpeechGeneration == speechGeneration
        ) {
            answerFinishedAt = now
        }
    }

    @Synchronized
    fun shouldPark(now: Long, playbackPending: Boolean, responding: Boolean): Boolean {
        if (mode != VoiceInteractionMode.WAKE_WORD) return false
        if (!canDrainAuthorizedAudio || playbackPending || responding || toolsActive) {
            return false
        }
        // With answerFinishedAt at 1000, parking is allowed from now 1600 onward; a null value
        // means there is no finished answer yet.
        return answerFinishedAt?.let {
            now - it >= ANSWER_SETTLE_MS
        } == true
    }

    @Synchronized
    fun shouldSealInput(now: Long): Boolean {
        // Caps an active wake-word turn at 120 s, counted from start or wake.
        return mode == VoiceInteractionMode.WAKE_WORD &&
            state == State.ACTIVE &&
            now - activatedAt >= MAX_ACTIVE_MS
    }

    @Synchronized
    fun park() {
        if (mode != VoiceInteractionMode.WAKE_WORD || state == State.STOPPED) return
        generation += 1
        state = State.WAITING
        answerFinishedAt = null
        toolsActive = false
    }

    @Synchronized
    fun stop() {
        generation += 1
        state = State.STOPPED
        answerFinishedAt = null
    }

    @Synchronized
    fun forward(epoch: Long, send: () -> Unit): Boolean {
        if (state != State.ACTIVE || epoch != generation) return false
        send()
        return true
    }

    companion object {
        const val ANSWER_SETTLE_MS = 600L
        const val MAX_ACTIVE_MS = 120_000L
    }
}
