/*
 * Opens the microphone as mono 16-bit audio at the models' sample rate and reads it in 512-sample
 * frames on its own thread, passing each frame through the listener and the speech-probability
 * model. In passthrough mode, frames go through an adaptive noise gate, optionally after
 * denoising, and are streamed out as PCM. Gated-off frames are replaced with silence, pre-roll is
 * sent when the gate opens, and a barge-in signal is raised. Otherwise, the VAD splits audio into
 * segments. A segment either becomes an enrollment voiceprint or is checked against the speaker
 * profile before its buffered audio is released and committed. start and stop may be called from
 * other threads. All segment and passthrough state is touched only by the capture thread.
 */
package com.norrovel.android.brain

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.MediaRecorder.AudioSource
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

/**
 * start opens every AudioRecord with this source and logs it.
 */
internal fun voiceCaptureAudioSource(): Int =
    AudioSource.VOICE_COMMUNICATION

/**
 * profile must be non-null unless enrollment is true or verifySpeaker is false, because the
 * verifier is built at construction with requireNotNull. In enrollment, passthrough is ignored. In
 * conversation mode with verifySpeaker false, speech is authorized as soon as the VAD starts a
 * segment.
 */
internal class OnDeviceVoiceCapture(
    private val models: OnDeviceVoiceModels,
    private val profile: FloatArray?,
    private val enrollment: Boolean,
    private val verifySpeaker: Boolean = true,
    private val passthrough: Boolean = false,
    private val noiseFilterEnabled: Boolean = true,
    private val noiseSensitivity: VoiceNoiseSensitivity = VoiceNoiseSensitivity.CONSERVATIVE,
    private val listener: Listener
) {
    /**
     * Every callback runs on the capture thread. If onLocalFrame returns false, that frame is not
     * analysed; an IOException it throws ends the capture and is reported through onError.
     */
    interface Listener {
        @Throws(IOException::class)
        fun onLocalFrame(samples: ShortArray): Boolean = true
        fun onSpeechDetected()
        fun onSpeechGate(audible: Boolean) {}
        fun onSpeechProbability(probability: Float, threshold: Float) {}
        fun onAuthorizedSpeechDetected()
        fun onAuthorizedAudio(pcm16: ByteArray)
        fun takeAuthorizedPreRoll(): List<ShortArray> = emptyList()
        fun onEnrollmentSample(embedding: FloatArray)
        fun onUtteranceCommitted()
        fun onVoiceRejected()
        fun onCaptureClosed() {}
        fun onLevel(level: Float)
        fun onError(message: String)
    }

    private val running = AtomicBoolean(false)
    private val conversationSpeakerVerifier = if (!enrollment && verifySpeaker) {
        ConversationSpeakerVerifier(requireNotNull(profile))
    } else {
        null
    }
    /**
     * Counts rejections with no acceptance in between. Any acceptance resets it to 0, and every
     * second rejection in a row clears the verifier's recent state.
     */
    private var consecutiveRejections = 0

    private fun registerRejection() {
        consecutiveRejections += 1
        if (consecutiveRejections >= REJECTIONS_TO_RESET_ANCHOR) {
            conversationSpeakerVerifier?.resetRecent()
            consecutiveRejections = 0
        }
    }

    /**
     * Volatile, so stop on another thread sees the record that start published and the capture
     * thread cleared.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null

    /**
     * Returns false if already running or if any setup step fails. Each failure path clears
     * running before reporting, so start can be tried again. The buffer is at least 16_000 bytes,
     * which is 0.5 s of mono 16-bit audio at 16 kHz; a minimum of 3_840 bytes still gives 16_000.
     */
    fun start(): Boolean {
        if (!running.compareAndSet(false, true)) return false
        val minimum = AudioRecord.getMinBufferSize(
            OnDeviceVoiceModels.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minimum <= 0) {
            running.set(false)
            listener.onError("This microphone format is unavailable")
            return false
        }
        val audioSource = voiceCaptureAudioSource()
        val record = runCatching {
            AudioRecord(
                audioSource,
                OnDeviceVoiceModels.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum * 2, 16_000)
            )
        }.getOrElse { error ->
            running.set(false)
            listener.onError(error.message ?: "Could not open the microphone")
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            running.set(false)
            record.release()
            listener.onError("Could not initialize the microphone")
            return false
        }
        audioRecord = record
        // Echo cancellation and noise suppression are best effort: a missing effect or a failure
        // while creating it leaves the value null, and capture goes on without it.
        val echoCanceler = runCatching {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(record.audioSessionId)?.also { it.setEnabled(true) }
            } else {
                null
            }
        }.getOrNull()
        val noiseSuppressor = runCatching {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(record.audioSessionId)?.also { it.setEnabled(true) }
            } else {
                null
            }
        }.getOrNull()
        // The routing listener only logs the input device type whenever the route changes.
        val routingListener = AudioRouting.OnRoutingChangedListener { routedRecord ->
            val routedDevice = (routedRecord as? AudioRecord)
                ?.routedDevice
                ?.type
            Log.i(TAG, "capture route inputType=${routedDevice ?: "none"}")
        }
        record.addOnRoutingChangedListener(routingListener, null)
        val aecAvailable = runCatching { echoCanceler?.enabled == true }.getOrDefault(false)
        val nsAvailable = runCatching { noiseSuppressor?.enabled == true }.getOrDefault(false)
        Log.i(TAG, "capture source=$audioSource aec=$aecAvailable ns=$nsAvailable")
        // The effects and the routing listener are released here after capture returns. The record
        // itself is stopped and released inside capture.
        Thread({
            try {
                capture(record)
            } finally {
                record.removeOnRoutingChangedListener(routingListener)
                echoCanceler?.release()
                noiseSuppressor?.release()
            }
        }, "norrovel-on-device-voice").start()
        return true
    }

    /**
     * Only the first caller after a start acts. Stopping the record ends a blocking read, so the
     * capture thread leaves its loop and does the release itself.
     */
    fun stop() {
        if (!running.getAndSet(false)) return
        audioRecord?.runCatching { stop() }
    }

    /**
     * Both VADs and the denoiser pipeline are reset before recording, so no state from an earlier
     * session leaks in. While onLocalFrame refuses frames, the VAD and passthrough gate state is
     * reset once, on the first refused frame, and the refused frames are skipped. Pre-roll handed
     * back by the listener is analysed before the current frame.
     */
    private fun capture(record: AudioRecord) {
        var failure: String? = null
        var localListenerAllowed = true
        val segment = SegmentState()
        try {
            models.resetVad()
            models.resetCleanVad()
            record.startRecording()
            while (running.get()) {
                val samples = readFrame(record) ?: break
                listener.onLevel(level(samples))
                if (!listener.onLocalFrame(samples)) {
                    if (localListenerAllowed) {
                        models.resetVad()
                        models.resetCleanVad()
                        passthroughPreRoll.clear()
                        passthroughNoiseGate = VoiceNoiseGate(noiseSensitivity)
                        passthroughGateActive = false
                        passthroughSpeechFrames = 0
                        passthroughSpeechNotified = false
                        passthroughAudibleStreak = 0
                        passthroughForcedSilence = 0
                    }
                    localListenerAllowed = false
                    continue
                }
                localListenerAllowed = true
                listener.takeAuthorizedPreRoll().forEach { buffered ->
                    processFrame(buffered, models.speechProbability(buffered), segment)
                }
                val probability = models.speechProbability(samples)
                processFrame(samples, probability, segment)
                if (enrollment && segment.enrollmentComplete) break
            }
            // Drains the audio still held in the denoiser through the passthrough path. This runs
            // only if capture is still marked running, meaning the loop ended by a break rather
            // than by stop.
            if (running.get() && passthrough && noiseFilterEnabled) {
                models.finishDenoise().let { denoised ->
                    denoised.frames.forEachIndexed { index, frame ->
                        emitPassthrough(frame, denoised.probabilities[index], denoised.probabilities[index])
                    }
                }
            }
        } catch (error: Exception) {
            // An exception is reported as a failure only if capture was not stopped. In finally,
            // the record is always released, and the field is cleared only if it still points to
            // this record. onCaptureClosed is called before onError.
            if (running.get()) failure = error.message ?: "Microphone recording failed"
        } finally {
            running.set(false)
            record.runCatching { stop() }
            record.release()
            if (audioRecord === record) audioRecord = null
            listener.onCaptureClosed()
        }
        failure?.let(listener::onError)
    }

    /**
     * Keeps reading until a full frame is filled, adding up partial reads. A read of 0 or less is
     * reported while running and returns null. A stop in the middle of a frame also returns null,
     * so a partial frame is never passed on.
     */
    private fun readFrame(record: AudioRecord): ShortArray? {
        val samples = ShortArray(OnDeviceVoiceModels.WINDOW_SAMPLES)
        var offset = 0
        while (offset < samples.size && running.get()) {
            val read = record.read(samples, offset, samples.size - offset, AudioRecord.READ_BLOCKING)
            if (read <= 0) {
                if (running.get()) listener.onError("Microphone recording failed ($read)")
                return null
            }
            offset += read
        }
        return if (offset == samples.size) samples else null
    }

    private fun processFrame(samples: ShortArray, probability: Float, segment: SegmentState) {
        // Passthrough applies only outside enrollment. Every other frame goes through the VAD
        // segmenter below.
        if (!enrollment && passthrough) {
            processPassthroughFrame(samples, probability)
            return
        }
        val vadEvent = segment.vad.observe(probability)
        // Before speech starts, the last 10 frames are kept as pre-roll. On STARTED, the pre-roll
        // becomes the start of the segment and of the pending audio. Only its last 3 frames seed
        // the speaker window.
        if (vadEvent == VoiceTurnEvent.NONE || vadEvent == VoiceTurnEvent.STARTED) {
            segment.preRoll.addLast(samples)
            while (segment.preRoll.size > PRE_ROLL_FRAMES) segment.preRoll.removeFirst()
            if (vadEvent == VoiceTurnEvent.NONE) return

            segment.frames += segment.preRoll
            segment.preRoll.forEach { segment.addPending(it) }
            if (!enrollment && verifySpeaker) {
                segment.preRoll.takeLast(3).forEach { segment.addSpeakerFrame(it) }
            }
            segment.preRoll.clear()
            listener.onSpeechDetected()
            // Without verification, the segment is authorized at once, so its pending audio
            // streams out live from here on.
            if (!enrollment && !verifySpeaker) {
                segment.authorized = true
                listener.onAuthorizedSpeechDetected()
                flushPending(segment)
            }
            return
        }

        segment.frames += samples
        segment.addPending(samples)
        // Only frames with a speech probability of at least 0.5 feed the speaker window. Quieter
        // frames still join the segment and the pending audio.
        if (!enrollment && verifySpeaker && probability >= SPEAKER_FRAME_PROBABILITY) {
            segment.addSpeakerFrame(samples)
        }
        if (!enrollment && !verifySpeaker && segment.authorized) flushPending(segment)
        // The first check happens after 12 speaker frames, and each later check after 8 more. A
        // null embedding is passed to the tracker as a null similarity.
        if (!enrollment && verifySpeaker && segment.shouldVerifySpeaker()) {
            val utteranceEmbedding = models.embedding(segment.speakerFrames.toList())
            val similarity = utteranceEmbedding?.let { candidate ->
                speakerSimilarity(segment, candidate)
            }
            segment.markSpeakerVerified()
            when (segment.speakerTracker.observe(similarity)) {
                TargetSpeakerDecision.WAITING -> {
                    // The segment is dropped as rejected once the third check or a later one still
                    // gets WAITING from the tracker.
                    if (segment.verificationAttempts >= WAITING_VERIFICATIONS_TO_REJECT) {
                        registerRejection()
                        listener.onVoiceRejected()
                        segment.reset()
                        models.resetVad()
                        return
                    }
                }
                TargetSpeakerDecision.AUTHORIZED -> {
                    segment.authorized = true
                    segment.targetEmbedding = utteranceEmbedding
                    consecutiveRejections = 0
                    utteranceEmbedding?.let { conversationSpeakerVerifier?.remember(it) }
                    listener.onAuthorizedSpeechDetected()
                    // On authorization, only the newest 38 pending frames are sent. After that,
                    // ACCEPTED sends each new pending frame as it arrives.
                    flushPending(segment, SPEAKER_WINDOW_FRAMES)
                }
                TargetSpeakerDecision.ACCEPTED -> flushPending(segment)
                TargetSpeakerDecision.HOLD -> Unit
                TargetSpeakerDecision.TARGET_ENDED -> {
                    // When the target's speech ends, unsent pending audio is discarded and the
                    // turn is closed through VoiceSemanticEndpoint rather than finishSegment.
                    segment.pendingFrames.clear()
                    VoiceSemanticEndpoint.finishAfterFilteredBackground(
                        listener::onAuthorizedAudio,
                        listener::onUtteranceCommitted
                    )
                    segment.reset()
                    models.resetVad()
                    return
                }
            }
        }
        // A segment also ends at 625 frames, which is 20 s of 512-sample frames at 16 kHz.
        if (vadEvent == VoiceTurnEvent.ENDED || segment.frames.size >= MAX_SEGMENT_FRAMES) {
            finishSegment(segment)
        }
    }

    /**
     * In enrollment, a null voiceprint is reported as a rejection and enrollment continues. If the
     * segment was never authorized, a final check is made on the speaker window, or on the whole
     * segment when that window is empty. It passes at a conversation similarity of 0.30 or more,
     * and a missing verifier counts as 0. Every outcome resets the segment and the VAD.
     */
    private fun finishSegment(segment: SegmentState) {
        if (enrollment) {
            val voiceprint = models.embedding(segment.frames)
            if (voiceprint != null) {
                segment.enrollmentComplete = true
                listener.onEnrollmentSample(voiceprint)
            } else {
                listener.onVoiceRejected()
            }
        } else if (segment.authorized) {
            flushPending(segment)
            listener.onUtteranceCommitted()
        } else {
            val verificationAudio = segment.speakerFrames.toList().ifEmpty { segment.frames }
            val utteranceEmbedding = models.embedding(verificationAudio)
            val verifier = conversationSpeakerVerifier
            val accepted = utteranceEmbedding?.let { (verifier?.similarity(it) ?: 0f) >= 0.30f } == true
            if (accepted) {
                consecutiveRejections = 0
                utteranceEmbedding?.let { verifier?.remember(it) }
                listener.onAuthorizedSpeechDetected()
                flushPending(segment, SPEAKER_WINDOW_FRAMES)
                listener.onUtteranceCommitted()
            } else {
                registerRejection()
                listener.onVoiceRejected()
            }
        }
        segment.reset()
        models.resetVad()
    }

    private val passthroughPreRoll = ArrayDeque<ShortArray>()
    /**
     * An all-zero frame, sent in place of gated-off audio so that each input frame still produces
     * one output frame.
     */
    private val silentFrame = ShortArray(OnDeviceVoiceModels.WINDOW_SAMPLES)
    /**
     * The passthrough fields below are used only on the capture thread. capture recreates the gate
     * and clears the rest whenever the local listener takes over.
     */
    private var passthroughNoiseGate = VoiceNoiseGate(noiseSensitivity)
    private var passthroughGateActive = false
    private var passthroughForcedSilence = 0
    private var passthroughAudibleStreak = 0
    private var passthroughSpeechFrames = 0
    private var passthroughSpeechNotified = false

    /**
     * The denoiser can return zero or more frames for each input frame. Each returned frame
     * carries its clean-VAD probability, which is passed in both probability slots.
     */
    private fun processPassthroughFrame(samples: ShortArray, rawProbability: Float) {
        if (!noiseFilterEnabled) {
            emitPassthrough(samples, rawProbability, rawProbability)
            return
        }
        val denoised = models.denoise(listOf(samples))
        denoised.frames.forEachIndexed { index, frame ->
            emitPassthrough(frame, denoised.probabilities[index], denoised.probabilities[index])
        }
    }

    /**
     * Gate transitions are logged with the gate's probability, noise floor and thresholds.
     */
    private fun emitPassthrough(
        samples: ShortArray,
        cleanProbability: Float,
        rawProbability: Float
    ) {
        val gate = passthroughNoiseGate.observe(cleanProbability)
        listener.onSpeechProbability(gate.probability, gate.openThreshold)
        if (gate.opened || gate.closed) {
            Log.i(
                TAG,
                "voice gate ${if (gate.opened) "opened" else "closed"} " +
                    "mode=${noiseSensitivity.value} p=${gate.probability.format3()} " +
                    "floor=${gate.noiseFloor.format3()} " +
                    "open=${gate.openThreshold.format3()} " +
                    "close=${gate.closeThreshold.format3()}"
            )
        }
        // After an over-long utterance the gate stays shut and only silence is sent.
        if (passthroughForcedSilence > 0) {
            // Every frame in the forced-silence countdown is sent as silence and counts as not
            // audible, whatever the gate says.
            passthroughForcedSilence -= 1
            listener.onSpeechGate(false)
            listener.onAuthorizedAudio(toPcm16(listOf(silentFrame)))
            trackPassthroughBargeIn(false)
            return
        }
        // With the filter off, every frame counts as audible.
        val audible = if (noiseFilterEnabled) gate.audible else true
        val wasAudible = passthroughGateActive
        passthroughGateActive = audible
        // Frames are buffered only while the gate was closed, so the frame that opens the gate is
        // already the newest pre-roll entry.
        if (!wasAudible) {
            passthroughPreRoll.addLast(samples)
            while (passthroughPreRoll.size > PASSTHROUGH_PRE_ROLL_FRAMES) {
                passthroughPreRoll.removeFirst()
            }
        }
        if (audible) {
            passthroughAudibleStreak += 1
            // After 312 audible frames in a row, the current frame is still sent, but the next 63
            // frames are forced to silence. The gate is marked closed so pre-roll is buffered
            // again afterwards.
            if (noiseFilterEnabled && passthroughAudibleStreak >= PASSTHROUGH_MAX_UTTERANCE_FRAMES) {
                passthroughAudibleStreak = 0
                passthroughGateActive = false
                passthroughForcedSilence = PASSTHROUGH_FORCED_SILENCE_FRAMES
            }
        } else {
            passthroughAudibleStreak = 0
        }
        listener.onSpeechGate(audible)
        // When the gate opens, the buffered pre-roll is sent instead of the single frame.
        val frames = when {
            !audible -> listOf(silentFrame)
            !wasAudible && passthroughPreRoll.isNotEmpty() -> {
                passthroughPreRoll.toList().also { passthroughPreRoll.clear() }
            }
            else -> listOf(samples)
        }
        listener.onAuthorizedAudio(toPcm16(frames))
        // With the filter off, barge-in falls back to a raw speech probability of at least 0.5.
        trackPassthroughBargeIn(if (noiseFilterEnabled) audible else rawProbability >= 0.5f)
    }

    /**
     * Raises onAuthorizedSpeechDetected once after 6 audible frames in a row. Any frame that is
     * not audible resets the count and allows a new notification.
     */
    private fun trackPassthroughBargeIn(audible: Boolean) {
        if (!audible) {
            passthroughSpeechFrames = 0
            passthroughSpeechNotified = false
            return
        }
        passthroughSpeechFrames += 1
        if (!passthroughSpeechNotified && passthroughSpeechFrames >= PASSTHROUGH_BARGE_IN_FRAMES) {
            passthroughSpeechNotified = true
            listener.onAuthorizedSpeechDetected()
        }
    }

    private fun Float.format3(): String = String.format("%.3f", this)

    // Blends the match against the current turn's anchor with the conversation-wide identity.
    private fun speakerSimilarity(segment: SegmentState, utterance: FloatArray): Float {
        val conversation = requireNotNull(conversationSpeakerVerifier).similarity(utterance)
        // Before a turn has an anchor, the conversation score is used alone. Once it has one, the
        // score is blended: an anchor match of 0.8 and a conversation score of 0.4 give 0.75 × 0.8
        // + 0.25 × 0.4 = 0.7.
        val target = segment.targetEmbedding ?: return conversation
        val speaker = VoiceEmbedding.similarity(target, utterance)
        return TARGET_ANCHOR_WEIGHT * speaker + CONVERSATION_IDENTITY_WEIGHT * conversation
    }

    /**
     * With a limit, only the newest frames are sent. For example, 50 pending frames with a limit
     * of 38 send the last 38, and the pending queue is emptied either way.
     */
    private fun flushPending(segment: SegmentState, frameLimit: Int? = null) {
        if (segment.pendingFrames.isEmpty()) return
        val pending = segment.pendingFrames.toList()
        listener.onAuthorizedAudio(
            toPcm16(frameLimit?.let(pending::takeLast) ?: pending)
        )
        segment.pendingFrames.clear()
    }

    /**
     * The RMS is scaled so that 6_000 maps to 1. An RMS of 3_000 gives 0.5, and anything at or
     * above 6_000 is clamped to 1.
     */
    private fun level(samples: ShortArray): Float {
        var sum = 0.0
        for (sample in samples) sum += sample.toDouble() * sample.toDouble()
        val rms = sqrt(sum / samples.size)
        return (rms / 6_000.0).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Writes little-endian 16-bit PCM, low byte first. A sample of -2 becomes the bytes 0xFE then
     * 0xFF.
     */
    private fun toPcm16(frames: List<ShortArray>): ByteArray {
        val bytes = ByteArray(frames.sumOf(ShortArray::size) * 2)
        var offset = 0
        for (frame in frames) {
            for (sample in frame) {
                val value = sample.toInt()
                bytes[offset++] = (value and 0xFF).toByte()
                bytes[offset++] = ((value shr 8) and 0xFF).toByte()
            }
        }
        return bytes
    }

    /**
     * Each capture run creates one SegmentState and reuses it for every segment by calling reset.
     * reset leaves enrollmentComplete unchanged.
     */
    private class SegmentState {
        val frames: MutableList<ShortArray> = mutableListOf()
        val vad = VoiceTurnSegmenter()
        val speakerTracker = TargetSpeakerTracker()
        val preRoll = ArrayDeque<ShortArray>()
        val pendingFrames = ArrayDeque<ShortArray>()
        val speakerFrames = ArrayDeque<ShortArray>()
        var speakerFramesSinceVerification = 0
        var hasSpeakerMeasurement = false
        var verificationAttempts = 0
        var authorized = false
        var targetEmbedding: FloatArray? = null
        var enrollmentComplete = false

        /**
         * Holds at most 64 frames. While a segment is waiting for authorization, the oldest unsent
         * audio is dropped beyond that limit.
         */
        fun addPending(frame: ShortArray) {
            pendingFrames.addLast(frame)
            while (pendingFrames.size > MAX_PENDING_FRAMES) pendingFrames.removeFirst()
        }

        /**
         * Keeps a sliding window of the newest 38 speech frames. The counter tracks frames added
         * since the last check, not the window size.
         */
        fun addSpeakerFrame(frame: ShortArray) {
            speakerFrames.addLast(frame)
            while (speakerFrames.size > SPEAKER_WINDOW_FRAMES) speakerFrames.removeFirst()
            speakerFramesSinceVerification += 1
        }

        /**
         * For example, the first check becomes due once the window holds 12 frames. After a
         * measurement, the next one is due after 8 more frames.
         */
        fun shouldVerifySpeaker(): Boolean {
            if (speakerFrames.size < INITIAL_SPEAKER_VERIFICATION_FRAMES) return false
            val cadence = if (hasSpeakerMeasurement) {
                VERIFICATION_RETRY_FRAMES
            } else {
                INITIAL_SPEAKER_VERIFICATION_FRAMES
            }
            return speakerFramesSinceVerification >= cadence
        }

        fun markSpeakerVerified() {
            hasSpeakerMeasurement = true
            speakerFramesSinceVerification = 0
            verificationAttempts += 1
        }

        fun reset() {
            preRoll.clear()
            pendingFrames.clear()
            speakerFrames.clear()
            frames.clear()
            vad.reset()
            speakerTracker.reset()
            speakerFramesSinceVerification = 0
            hasSpeakerMeasurement = false
            verificationAttempts = 0
            authorized = false
            targetEmbedding = null
        }
    }

    companion object {
        /**
         * Every count below is in frames of 512 samples.
         */
        const val PRE_ROLL_FRAMES = 10
        const val MAX_PENDING_FRAMES = 64
        const val MAX_SEGMENT_FRAMES = 625
        const val SPEAKER_WINDOW_FRAMES = 38
        const val INITIAL_SPEAKER_VERIFICATION_FRAMES = 12
        const val VERIFICATION_RETRY_FRAMES = 8
        const val WAITING_VERIFICATIONS_TO_REJECT = 3
        const val REJECTIONS_TO_RESET_ANCHOR = 2
        const val PASSTHROUGH_PRE_ROLL_FRAMES = 10
        const val PASSTHROUGH_BARGE_IN_FRAMES = 6
        const val PASSTHROUGH_MAX_UTTERANCE_FRAMES = 312
        const val PASSTHROUGH_FORCED_SILENCE_FRAMES = 63
        const val SPEAKER_FRAME_PROBABILITY = 0.50f
        const val TARGET_ANCHOR_WEIGHT = 0.75f
        const val CONVERSATION_IDENTITY_WEIGHT = 0.25f
        private const val TAG = "NorrovelVoice"
    }
}
