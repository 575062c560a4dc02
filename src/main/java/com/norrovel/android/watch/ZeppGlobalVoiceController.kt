/*
 * Runs one voice turn at a time from a watch: submit queues encoded audio, a single background
 * thread decodes it and streams the PCM through sendControl for transcription, and the final
 * transcript is either held for decide or sent on as a brain_send request. Replies come back
 * through handle, which matches each message to the turn by per-stage request ids derived from one
 * UUID. The current turn and each change to its snapshot are guarded by the object's monitor, and
 * every change replaces the snapshot with a copy. Error, done and timeout outcomes report the
 * finished snapshot once through recordBrainReceipt.
 */
package com.norrovel.android.watch

import android.content.Context
import android.util.Log
import com.norrovel.android.protocol.ControlMessage
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.Executors

/**
 * When sendControl returns false, the turn fails with global_offline. If confirmSubmission throws,
 * it counts as true, so the transcript waits for decide. The decoder's output must be an even
 * number of bytes within the PCM size limits.
 */
internal class ZeppGlobalVoiceController(
    context: Context,
    private val isHostReady: () -> Boolean,
    private val sendControl: (List<Pair<String, Any?>>) -> Boolean,
    private val confirmSubmission: () -> Boolean = { true },
    private val recordBrainReceipt: (ZeppVoiceSnapshot, String?) -> Unit = { _, _ -> },
    private val now: () -> Long = System::currentTimeMillis,
    private val decoder: (Context, ByteArray) -> ByteArray = ZeppOpusDecoder::decodeToPcm16Mono16k,
) : Closeable {
    private val appContext = context.applicationContext
    // A single thread keeps each turn's decode and chunk sends in order and off the caller's
    // thread. As a daemon thread, it does not keep the process alive.
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "norrovel-zepp-voice").apply { isDaemon = true }
    }
    // Stays set after the turn ends, so snapshot can still return it until the next submit
    // replaces it. Handlers compare by identity (===) so that late work for a replaced turn is
    // ignored.
    private var current: VoiceTurn? = null

    @Synchronized
    fun submit(opus: ByteArray, sourceSessionId: String? = null): ZeppVoiceSnapshot {
        // Expiring first lets a stale, unfinished turn end as timeout instead of blocking the new
        // one with VoiceBusyException.
        expireLocked()
        require(opus.size in MIN_OPUS_BYTES..MAX_OPUS_BYTES) { "invalid_audio" }
        if (!isHostReady()) throw VoiceUnavailableException("global_offline")
        // A null or terminal current turn allows a new turn, which replaces it.
        if (current?.snapshot?.terminal == false) throw VoiceBusyException()
        val requestId = UUID.randomUUID().toString()
        val createdAt = now()
        val snapshot = ZeppVoiceSnapshot(
            id = requestId,
            state = STATE_DECODING,
            transcript = "",
            reply = "",
            error = "",
            updatedAt = createdAt,
        )
        // Stage ids share the UUID, for example "abc-asr", "abc-global" and "abc-tts" for
        // requestId "abc". A blank session id becomes null, and a longer one is cut to 256 chars.
        val turn = VoiceTurn(
            snapshot = snapshot,
            transcriptionId = "$requestId-asr",
            brainRequestId = "$requestId-global",
            synthesisId = "$requestId-tts",
            sourceSessionId = sourceSessionId?.trim()?.takeIf { it.isNotEmpty() }?.take(MAX_SOURCE_SESSION_ID_CHARS),
        )
        current = turn
        Log.i(LOG_TAG, "voice turn queued; opusBytes=${opus.size}")
        // The copy keeps later changes to the caller's array away from the worker. The caller gets
        // the decoding snapshot before any work runs.
        worker.execute { decodeAndTranscribe(turn, opus.copyOf()) }
        return turn.snapshot
    }

    @Synchronized
    fun snapshot(id: String): ZeppVoiceSnapshot? {
        expireLocked()
        // Only the current turn is visible, so an older id returns null.
        return current?.takeIf { it.snapshot.id == id }?.snapshot
    }

    // Not @Synchronized, so dispatchToGlobal and its sendControl call run outside the monitor.
    fun decide(id: String, decision: ZeppVoiceDecision): ZeppVoiceSnapshot? {
        val decidedTurn = synchronized(this) {
            expireLocked()
            // An unknown id returns null. A second decision on the same turn throws invalid_state
            // because the state has already moved on.
            val turn = current?.takeIf { it.snapshot.id == id } ?: return null
            if (turn.snapshot.state != STATE_AWAITING_CONFIRMATION) {
                throw VoiceDecisionException("invalid_state")
            }
            // REWRITE and DISCARD only change the state here and publish no receipt.
            turn.snapshot = turn.snapshot.copy(
                state = when (decision) {
                    ZeppVoiceDecision.CONFIRM -> STATE_THINKING
                    ZeppVoiceDecision.REWRITE -> STATE_REWRITE
                    ZeppVoiceDecision.DISCARD -> STATE_DISCARDED
                },
                updatedAt = now(),
            )
            turn
        }
        if (decision == ZeppVoiceDecision.CONFIRM) {
            dispatchToGlobal(decidedTurn)
        }
        // Read again under the lock, because dispatchToGlobal may have turned the snapshot into an
        // error.
        return synchronized(this) { decidedTurn.snapshot }
    }

    @Synchronized
    fun onHostUnavailable() {
        val turn = current ?: return
        if (turn.snapshot.terminal) return
        turn.snapshot = turn.snapshot.copy(
            state = STATE_ERROR,
            error = "global_offline",
            updatedAt = now(),
        )
        publishReceiptLocked(turn)
    }

    fun handle(message: ControlMessage): Boolean {
        // Only the current turn is checked, and it is read under the lock and then dispatched
        // outside it. The result is true when the message belongs to this turn; brain_accepted and
        // brain_synthesize_result are claimed without any state change.
        val turn = synchronized(this) { current } ?: return false
        return when (message.type) {
            "brain_transcribe_result" -> handleTranscription(turn, message)
            "brain_accepted" -> message.string("requestId") == turn.brainRequestId
            "brain_execution_event" -> handleExecutionEvent(turn, message)
            "brain_snapshot_result" -> handleBrainSnapshot(turn, message)
            "brain_synthesize_result" -> message.string("requestId") == turn.synthesisId
            else -> false
        }
    }

    private fun decodeAndTranscribe(turn: VoiceTurn, opus: ByteArray) {
        val decoded = runCatching { decoder(appContext, opus) }.getOrElse {
            // On failure, the first 32 encoded bytes are logged as hex, next to the size.
            val prefix = opus.take(DIAGNOSTIC_PREFIX_BYTES)
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            Log.e(LOG_TAG, "watch audio decode failed; encodedBytes=${opus.size}; prefix=$prefix", it)
            fail(turn, "audio_decode_failed")
            return
        }
        // The PCM must hold whole 16-bit samples and be 1,600 to 960,000 bytes long.
        if (decoded.size !in MIN_PCM_BYTES..MAX_PCM_BYTES || decoded.size % 2 != 0) {
            fail(turn, "audio_decode_failed")
            return
        }
        Log.i(LOG_TAG, "watch audio decoded; pcmBytes=${decoded.size}")
        synchronized(this) {
            // Stops if the turn was replaced or expired while decoding.
            if (current !== turn || turn.snapshot.terminal) return
            turn.snapshot = turn.snapshot.copy(state = STATE_TRANSCRIBING, updatedAt = now())
        }
        if (!send("t" to "brain_transcribe_start", "requestId" to turn.transcriptionId, "locale" to "zh-CN")) {
            fail(turn, "global_offline")
            return
        }
        // For example, 100,000 bytes go out as three chunks of 32,768 bytes and then one of 1,696
        // bytes.
        var offset = 0
        while (offset < decoded.size) {
            val count = minOf(PCM_CHUNK_BYTES, decoded.size - offset)
            if (!send(
                    "t" to "brain_transcribe_audio",
                    "requestId" to turn.transcriptionId,
                    "data" to decoded.copyOfRange(offset, offset + count),
                )
            ) {
                fail(turn, "global_offline")
                return
            }
            offset += count
        }
        // The commit ends the audio; transcription results arrive later through handle.
        if (!send("t" to "brain_transcribe_commit", "requestId" to turn.transcriptionId)) {
            fail(turn, "global_offline")
        }
    }

    private fun handleTranscription(turn: VoiceTurn, message: ControlMessage): Boolean {
        if (message.string("requestId") != turn.transcriptionId) return false
        // A non-blank error still closes the transcription session before the turn fails.
        val error = message.string("error")?.takeIf { it.isNotBlank() }
        if (error != null) {
            send("t" to "brain_transcribe_finish", "requestId" to turn.transcriptionId)
            fail(turn, "transcription_failed")
            return true
        }
        val text = message.string("text")?.trim().orEmpty()
        // Partial results update the transcript while the state stays transcribing. An empty
        // result keeps the earlier text.
        if (text.isNotEmpty()) {
            synchronized(this) {
                if (current === turn && !turn.snapshot.terminal) {
                    turn.snapshot = turn.snapshot.copy(transcript = text.take(MAX_TEXT_CHARS), updatedAt = now())
                }
            }
        }
        // Only a result with final=true moves the turn on.
        if (message.boolean("final") != true) return true
        Log.i(LOG_TAG, "watch transcript completed")
        send("t" to "brain_transcribe_finish", "requestId" to turn.transcriptionId)
        if (text.isBlank()) {
            fail(turn, "no_speech")
            return true
        }
        // Evaluated outside the monitor.
        val awaitsConfirmation = runCatching(confirmSubmission).getOrDefault(true)
        synchronized(this) {
            if (current !== turn || turn.snapshot.terminal) return true
            turn.snapshot = turn.snapshot.copy(
                state = if (awaitsConfirmation) {
                    STATE_AWAITING_CONFIRMATION
                } else {
                    STATE_THINKING
                },
                transcript = text.take(MAX_TEXT_CHARS),
                updatedAt = now(),
            )
        }
        if (!awaitsConfirmation) dispatchToGlobal(turn)
        return true
    }

    private fun dispatchToGlobal(turn: VoiceTurn) {
        // Returns quietly if the turn was replaced or has already ended.
        val text = synchronized(this) {
            if (current !== turn || turn.snapshot.terminal) return
            turn.snapshot.transcript
        }
        // listOfNotNull drops this pair when there is no session id.
        val sourceControl = turn.sourceSessionId?.let { "sourceSessionId" to it }
        val accepted = sendControl(
            listOfNotNull(
                "t" to "brain_send",
                "requestId" to turn.brainRequestId,
                "text" to text,
                "clientPlatform" to "zepp-watch-voice",
                sourceControl,
            ),
        )
        if (!accepted) fail(turn, "global_offline")
    }

    private fun handleExecutionEvent(turn: VoiceTurn, message: ControlMessage): Boolean {
        val event = message.brainExecutionEvent() ?: return false
        if (event.requestId != turn.brainRequestId) return false
        // fork_completed asks for a brain snapshot, whose reply reaches handleBrainSnapshot. Other
        // phases are claimed without any action.
        when (event.phase) {
            "fork_failed" -> fail(turn, "global_failed")
            "fork_completed" -> send("t" to "brain_snapshot")
        }
        return true
    }

    private fun handleBrainSnapshot(turn: VoiceTurn, message: ControlMessage): Boolean {
        // The answer to this turn is the latest brain message carrying the request id with a "-brain" suffix.
        val reply = message.brainMessages()
            .lastOrNull { it.id == "${turn.brainRequestId}-brain" && it.role == "brain" }
            ?: return false
        val text = reply.text.trim().take(MAX_TEXT_CHARS)
        if (text.isBlank()) {
            fail(turn, "global_failed")
            return true
        }
        synchronized(this) {
            // A reply that is already set means a repeated snapshot, which is ignored.
            if (current !== turn || turn.snapshot.terminal || turn.snapshot.reply.isNotBlank()) return true
            turn.snapshot = turn.snapshot.copy(
                state = STATE_DONE,
                reply = text,
                updatedAt = now(),
            )
            publishReceiptLocked(turn)
            Log.i(LOG_TAG, "Global text answer delivered; no phone playback; chars=${text.length}")
        }
        return true
    }

    // The first error wins, and later calls for an ended or replaced turn do nothing.
    private fun fail(turn: VoiceTurn, error: String) {
        synchronized(this) {
            if (current !== turn || turn.snapshot.terminal) return
            turn.snapshot = turn.snapshot.copy(state = STATE_ERROR, error = error, updatedAt = now())
            publishReceiptLocked(turn)
        }
        Log.w(LOG_TAG, "voice turn failed: $error")
    }

    // Callers must hold the monitor, and recordBrainReceipt runs while it is held. The
    // receiptReported flag makes recordBrainReceipt fire at most once per turn, only after it is
    // terminal.
    private fun publishReceiptLocked(turn: VoiceTurn) {
        if (!turn.snapshot.terminal || turn.receiptReported) return
        turn.receiptReported = true
        recordBrainReceipt(turn.snapshot, turn.sourceSessionId)
    }

    // Narrows values to non-null Any before delegating to sendControl.
    private fun send(vararg fields: Pair<String, Any>): Boolean = sendControl(fields.toList())

    // The monitor is re-entrant, so callers that already hold it may call this. With updatedAt 0,
    // the turn expires only once now() returns more than 120,000.
    @Synchronized
    private fun expireLocked() {
        val turn = current ?: return
        if (turn.snapshot.terminal || now() - turn.snapshot.updatedAt <= TURN_TIMEOUT_MS) return
        turn.snapshot = turn.snapshot.copy(state = STATE_ERROR, error = "timeout", updatedAt = now())
        publishReceiptLocked(turn)
    }

    override fun close() {
        // Interrupts the worker but leaves the current snapshot in its state.
        worker.shutdownNow()
    }

    // receiptReported is the once-only guard that publishReceiptLocked reads and sets.
    private data class VoiceTurn(
        var snapshot: ZeppVoiceSnapshot,
        val transcriptionId: String,
        val brainRequestId: String,
        val synthesisId: String,
        val sourceSessionId: String?,
        var receiptReported: Boolean = false,
    )

    companion object {
        private const val LOG_TAG = "ZeppVoice"
        /**
         * The OPUS limits bound the submitted bytes, and the PCM limits bound the decoder output.
         */
        private const val MIN_OPUS_BYTES = 64
        private const val MAX_OPUS_BYTES = 1_000_000
        private const val MIN_PCM_BYTES = 1_600
        private const val MAX_PCM_BYTES = 960_000
        private const val PCM_CHUNK_BYTES = 32_768
        private const val DIAGNOSTIC_PREFIX_BYTES = 32
        private const val MAX_TEXT_CHARS = 2_000
        private const val MAX_SOURCE_SESSION_ID_CHARS = 256
        private const val TURN_TIMEOUT_MS = 120_000L
        const val STATE_DECODING = "decoding"
        const val STATE_TRANSCRIBING = "transcribing"
        const val STATE_AWAITING_CONFIRMATION = "awaiting_confirmation"
        const val STATE_THINKING = "thinking"
        const val STATE_REWRITE = "rewrite"
        const val STATE_DISCARDED = "discarded"
        const val STATE_DONE = "done"
        const val STATE_ERROR = "error"
        const val STATE_SYNTHESIZING = "synthesizing"
        const val STATE_SPEAKING = "speaking"
    }
}
