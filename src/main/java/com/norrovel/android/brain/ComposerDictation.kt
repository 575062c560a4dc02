package com.norrovel.android.brain

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.norrovel.android.R
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.protocol.DictationProtocol
import java.util.UUID
import kotlin.math.sqrt

/**
 * Dictation into the Brain composer. The microphone streams to the host's transcription
 * (brain_transcribe_*), and every result is rendered as the draft the dictation started from plus
 * the recognised text. A final result that ends with the send keyword ends the dictation and
 * submits. The public members are used on the main thread; only the microphone runs on a thread
 * of its own.
 */
class ComposerDictation(
    private val context: Context,
    private val sendControl: (Array<out Pair<String, Any?>>) -> Boolean,
    private val onRender: (text: String, active: Boolean, finishing: Boolean, level: Float) -> Unit,
    private val onStop: () -> Unit,
    private val onError: (String) -> Unit,
) {
    private class Session(
        val requestId: String,
        var committed: String,
        val sendKeyword: String,
    ) {
        var interim = ""
        var finishing = false
        var submit = false
        var authorizeStart = true
        /** Cleared to stop the microphone; the capture thread then sends the commit if asked. */
        @Volatile var recording = true
        @Volatile var commitOnStop = false
        /** Set once the session is over, so the capture thread sends nothing more. */
        @Volatile var closed = false

        fun text(): String = VoiceSendCommand.append(committed, interim)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var session: Session? = null

    /** True from start() until the dictation is completed, cancelled or fails. */
    val active: Boolean
        get() = session != null

    fun start(draft: String, settings: VoiceSettings, languageTag: String) {
        if (session != null) return
        val current = Session(UUID.randomUUID().toString(), draft.trim(), settings.sendKeyword)
        val sent = sendControl(arrayOf(
            "t" to DictationProtocol.START,
            "requestId" to current.requestId,
            "locale" to languageTag,
            DictationProtocol.HINTS to settings.technicalTerms,
        ))
        if (!sent) {
            onError(context.getString(R.string.disconnected))
            return
        }
        session = current
        render(current, 0f)
        Thread({ capture(current) }, "norrovel-dictation").start()
    }

    /**
     * Stops the microphone and asks the host for the final text of what it heard. The dictation
     * completes on that final result: it submits when [submit] is set, or when the result ends
     * with the send keyword and [authorizeStart] allows a submit. Called again while finishing,
     * it completes at once with the text shown so far.
     */
    fun finish(submit: Boolean = false, authorizeStart: Boolean = true) {
        val current = session ?: return
        current.submit = current.submit || submit
        current.authorizeStart = current.authorizeStart && authorizeStart
        if (current.finishing) {
            complete(current, current.submit)
            return
        }
        current.finishing = true
        current.commitOnStop = true
        current.recording = false
        render(current, 0f)
    }

    /** Drops the dictation; the composer keeps the text it shows. */
    fun cancel() {
        val current = end() ?: return
        sendControl(arrayOf("t" to DictationProtocol.CANCEL, "requestId" to current.requestId))
        onRender(current.text(), false, false, 0f)
    }

    /** Cancels without rendering, for a screen that is going away. */
    fun close() {
        val current = end() ?: return
        sendControl(arrayOf("t" to DictationProtocol.CANCEL, "requestId" to current.requestId))
    }

    /**
     * Handles brain_transcribe_result for the running dictation and returns true; any other
     * message returns false.
     */
    fun accept(message: ControlMessage): Boolean {
        if (message.type != DictationProtocol.RESULT) return false
        val current = session ?: return false
        if (message.string("requestId") != current.requestId) return false
        val error = message.string("error")?.takeIf { it.isNotBlank() }
        if (error != null) {
            fail(current, error)
            return true
        }
        val text = message.string("text")?.trim().orEmpty()
        if (message.boolean("final") != true) {
            current.interim = text
            render(current, 0f)
            return true
        }
        val command = VoiceSendCommand.parse(text, current.sendKeyword)
        current.committed = VoiceSendCommand.append(current.committed, command.text)
        current.interim = ""
        render(current, 0f)
        when {
            // The send keyword while dictating ends it at once, as a send does.
            !current.finishing && command.shouldSend -> complete(current, current.authorizeStart)
            current.finishing || message.boolean(DictationProtocol.FINISHED) == true ->
                complete(current, current.submit || (command.shouldSend && current.authorizeStart))
        }
        return true
    }

    private fun complete(current: Session, submit: Boolean) {
        if (session !== current) return
        end()
        sendControl(arrayOf("t" to "brain_transcribe_finish", "requestId" to current.requestId))
        onRender(current.text(), false, false, 0f)
        if (submit) onStop()
    }

    private fun end(): Session? {
        val current = session ?: return null
        session = null
        current.closed = true
        current.recording = false
        return current
    }

    /** May be called from the capture thread; the session ends on the main thread. */
    private fun fail(current: Session, message: String) {
        handler.post {
            if (session !== current) return@post
            end()
            sendControl(arrayOf("t" to DictationProtocol.CANCEL, "requestId" to current.requestId))
            onRender(current.text(), false, false, 0f)
            onError(message)
        }
    }

    private fun render(current: Session, level: Float) {
        onRender(current.text(), true, current.finishing, level)
    }

    private fun capture(current: Session) {
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minimum <= 0) {
            fail(current, "This microphone format is unavailable")
            return
        }
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum * 2, FRAME_SAMPLES * 4)
            )
        }.getOrElse { error ->
            fail(current, error.message ?: "Could not open the microphone")
            return
        }
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                fail(current, "Could not initialize the microphone")
                return
            }
            record.startRecording()
            val samples = ShortArray(FRAME_SAMPLES)
            while (current.recording) {
                val read = record.read(samples, 0, samples.size)
                if (read <= 0) {
                    if (current.recording) fail(current, "Microphone recording failed ($read)")
                    return
                }
                val level = level(samples, read)
                handler.post {
                    if (session === current && !current.finishing) render(current, level)
                }
                if (current.closed) return
                // One read of at most 100 ms is 3,200 bytes, well inside the 32,768-byte chunk
                // limit of brain_transcribe_audio.
                if (!sendControl(arrayOf(
                        "t" to "brain_transcribe_audio",
                        "requestId" to current.requestId,
                        "data" to toPcm16(samples, read),
                    ))
                ) {
                    fail(current, context.getString(R.string.disconnected))
                    return
                }
            }
            // Stopped by finish(): the commit follows the last audio, so the host finalises all
            // of it.
            if (current.commitOnStop && !current.closed &&
                !sendControl(arrayOf("t" to "brain_transcribe_commit", "requestId" to current.requestId))
            ) {
                fail(current, context.getString(R.string.disconnected))
            }
        } catch (error: Exception) {
            fail(current, error.message ?: "Microphone recording failed")
        } finally {
            record.runCatching { stop() }
            record.release()
        }
    }

    /** RMS scaled so 6000 is full level, as the call capture does. */
    private fun level(samples: ShortArray, count: Int): Float {
        var sum = 0.0
        for (index in 0 until count) sum += samples[index].toDouble() * samples[index].toDouble()
        return (sqrt(sum / count) / 6_000.0).toFloat().coerceIn(0f, 1f)
    }

    /** 16-bit little-endian PCM. */
    private fun toPcm16(samples: ShortArray, count: Int): ByteArray {
        val bytes = ByteArray(count * 2)
        for (index in 0 until count) {
            val value = samples[index].toInt()
            bytes[index * 2] = (value and 0xFF).toByte()
            bytes[index * 2 + 1] = ((value shr 8) and 0xFF).toByte()
        }
        return bytes
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        /** 100 ms at 16 kHz. */
        const val FRAME_SAMPLES = 1_600
    }
}
