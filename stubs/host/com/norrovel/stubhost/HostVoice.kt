package com.norrovel.stubhost

import com.norrovel.android.protocol.ControlMessage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The voice part: plain stand-ins for the host's speech services, answering from the audio and
 * text they receive. Input audio is PCM16LE mono at 16 kHz.
 * - brain_voice_start opens a voice session (brain_voice_ready); its brain_voice_input_audio
 *   collects, and brain_voice_commit or, in a session started with workflow "standard" (the app's
 *   passthrough, which sends no commits), its end of speech (audio louder than -40 dBFS followed by
 *   0.5 s of quieter audio, as a realtime provider's own turn detection) answers with statuses, a
 *   final brain_voice_transcript that reports the committed audio (length and loudness), a
 *   brain_voice_tool_result listing the host's sessions (the agent_list view the text brain shows),
 *   a brain_voice_text reply, reply audio (brain_voice_output_audio deltas of 0.2 s, as a realtime
 *   provider streams them, of a tone whose length follows the reply; none for outputMode "text")
 *   and the listening status again;
 *   a commit with no audio is a brain_voice_error.
 *   brain_voice_stop / brain_voice_cancel close it with brain_voice_stopped;
 *   brain_voice_image_attachment is acknowledged with a status.
 * - brain_transcribe_start / _audio / _commit / _finish: each commit and the finish give a
 *   brain_transcribe_result reporting the audio received since the last one.
 * - brain_synthesize {text} answers brain_synthesize_result with a WAV whose length follows the text.
 * The brain snapshot flags dictation and silentCall as supported and carries voiceUsage, this
 * host's tally of the voice replies given: replies, words heard and spoken as tokens, seconds of audio
 * committed and synthesized; the stand-in charges nothing.
 */
private class VoiceSession(val requestId: String, val textOnly: Boolean, val endsOwnTurns: Boolean) {
  val audio = ByteArrayOutputStream()
  var turns = 0
  var speaking = false
  var silentSamples = 0
}

private val voiceSessions = ConcurrentHashMap<String, VoiceSession>()
private val transcriptions = ConcurrentHashMap<String, ByteArrayOutputStream>()

private class VoiceUsage {
  var responses = 0
  var tokens = 0L
  var inputSeconds = 0.0
  var outputSeconds = 0.0

  @Synchronized fun add(heard: String, reply: String, input: ByteArray, output: ByteArray) {
    responses++
    tokens += heard.split(' ').size + reply.split(' ').size
    inputSeconds += input.size / 32_000.0
    outputSeconds += output.size / 48_000.0
  }

  @Synchronized fun toMap() = mapOf(
    "responseCount" to responses, "estimatedCostCny" to 0.0, "totalTokens" to tokens,
    "inputAudioSeconds" to inputSeconds, "outputAudioSeconds" to outputSeconds,
  )
}

/** About -40 dBFS. */
private const val SPEECH_RMS = 0.01

/** The RMS of PCM16LE audio, 0..1. */
private fun rms(pcm: ByteArray): Double {
  val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
  var sum = 0.0
  for (i in 0 until samples.remaining()) sum += samples[i].toDouble() * samples[i]
  return if (samples.remaining() == 0) 0.0 else sqrt(sum / samples.remaining()) / 32768.0
}

/** Seconds and dBFS of PCM16LE 16 kHz audio, as words. */
private fun describe(pcm: ByteArray): String {
  val count = pcm.size / 2
  val rms = rms(pcm)
  val db = if (rms <= 0.0) "silence" else String.format(Locale.ROOT, "%.0f dBFS", 20 * log10(rms))
  return String.format(Locale.ROOT, "%.2f s of audio at %s", count / 16_000.0, db)
}

/** PCM16LE mono at sampleRate: a 440 Hz tone of 60 ms per character of text. */
private fun tone(text: String, sampleRate: Int): ByteArray {
  val count = sampleRate * 60 / 1000 * text.length
  val buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
  for (i in 0 until count) buffer.putShort((sin(2 * Math.PI * 440 * i / sampleRate) * 8000).toInt().toShort())
  return buffer.array()
}

private fun wav(pcm: ByteArray, sampleRate: Int): ByteArray =
  ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
    put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
    put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(sampleRate); putInt(sampleRate * 2)
    putShort(2); putShort(16)
    put("data".toByteArray()); putInt(pcm.size); put(pcm)
  }.array()

fun StandInHost.installVoice() {
  val usage = VoiceUsage()
  on("brain_snapshot") { connection, _ -> connection.send(brain.snapshot() + mapOf("dictation" to true, "silentCall" to true, "voiceUsage" to usage.toMap())) }
  on("brain_voice_start") { connection, message ->
    val requestId = requireNotNull(message.string("requestId")) { "brain_voice_start needs a requestId" }
    voiceSessions[requestId] = VoiceSession(requestId, message.string("outputMode") == "text", message.string("workflow") == "standard")
    connection.send(
      "t" to "brain_voice_ready", "requestId" to requestId,
      "provider" to (message.string("provider") ?: "auto"), "model" to "stand-in", "connectLatencyMs" to 0,
    )
    connection.send("t" to "brain_voice_status", "requestId" to requestId, "status" to "listening")
  }
  on("brain_voice_input_audio") { connection, message ->
    val session = voiceSessions[message.string("requestId")] ?: return@on
    val data = message.bytes("data") ?: return@on
    val ended = synchronized(session) {
      session.audio.write(data)
      if (rms(data) >= SPEECH_RMS) {
        session.speaking = true
        session.silentSamples = 0
      } else if (session.speaking) {
        session.silentSamples += data.size / 2
      }
      session.endsOwnTurns && session.speaking && session.silentSamples >= 8_000
    }
    if (ended) commitVoice(connection, message, usage)
  }
  on("brain_voice_commit") { connection, message -> commitVoice(connection, message, usage) }
  on("brain_voice_image_attachment") { connection, message ->
    val requestId = message.string("requestId") ?: return@on
    if (!voiceSessions.containsKey(requestId)) return@on
    val count = ((message.fields["imageAttachment"] as? Map<*, *>)?.get("assets") as? List<*>)?.size ?: 0
    connection.send("t" to "brain_voice_status", "requestId" to requestId, "status" to "tool", "toolPhase" to "completed", "toolSummary" to "$count image(s) attached")
  }
  for (type in listOf("brain_voice_stop", "brain_voice_cancel")) {
    on(type) { connection, message ->
      val requestId = message.string("requestId")
      if (voiceSessions.remove(requestId) != null) connection.send("t" to "brain_voice_stopped", "requestId" to requestId)
    }
  }
  on("brain_voice_diagnostic") { _, _ -> }
  on("brain_transcribe_start") { _, message ->
    transcriptions[requireNotNull(message.string("requestId")) { "brain_transcribe_start needs a requestId" }] = ByteArrayOutputStream()
  }
  on("brain_transcribe_audio") { _, message ->
    val audio = transcriptions[message.string("requestId")] ?: return@on
    message.bytes("data")?.let { synchronized(audio) { audio.write(it) } }
  }
  for (type in listOf("brain_transcribe_commit", "brain_transcribe_finish")) {
    on(type) { connection, message ->
      val requestId = message.string("requestId")
      val audio = (if (type == "brain_transcribe_finish") transcriptions.remove(requestId) else transcriptions[requestId]) ?: return@on
      val pcm = synchronized(audio) { audio.toByteArray().also { audio.reset() } }
      if (pcm.isEmpty()) return@on
      connection.send("t" to "brain_transcribe_result", "requestId" to requestId, "text" to "Heard ${describe(pcm)}.", "final" to true)
    }
  }
  on("brain_transcribe_cancel") { _, message -> transcriptions.remove(message.string("requestId")) }
  on("brain_synthesize") { connection, message ->
    val text = message.string("text").orEmpty()
    connection.send("t" to "brain_synthesize_result", "requestId" to message.string("requestId"), "data" to wav(tone(text, 16_000), 16_000))
  }
}

private fun StandInHost.commitVoice(connection: Connection, message: ControlMessage, usage: VoiceUsage) {
  val requestId = message.string("requestId")
  val session = voiceSessions[requestId] ?: return
  val pcm = synchronized(session) {
    session.speaking = false
    session.silentSamples = 0
    session.audio.toByteArray().also { session.audio.reset() }
  }
  if (pcm.isEmpty()) {
    connection.send("t" to "brain_voice_error", "requestId" to requestId, "error" to "Nothing was committed")
    return
  }
  session.turns++
  val heard = "Heard ${describe(pcm)}"
  connection.send("t" to "brain_voice_transcript", "requestId" to requestId, "text" to heard, "final" to true)
  connection.send("t" to "brain_voice_status", "requestId" to requestId, "status" to "responding", "latencyMs" to 0)
  connection.send("t" to "brain_voice_tool_result", "requestId" to requestId, "view" to brain.agentListView())
  val reply = "Turn ${session.turns}: you sent ${pcm.size / 2} samples."
  connection.send("t" to "brain_voice_text", "requestId" to requestId, "text" to reply, "final" to true)
  val audio = if (session.textOnly) ByteArray(0) else tone(reply, 24_000)
  for (offset in audio.indices step 9_600) {
    connection.send("t" to "brain_voice_output_audio", "requestId" to requestId, "data" to audio.copyOfRange(offset, minOf(audio.size, offset + 9_600)), "sampleRate" to 24_000)
  }
  usage.add(heard, reply, pcm, audio)
  connection.send("t" to "brain_voice_status", "requestId" to requestId, "status" to "listening")
}
