/*
 * Checks ZeppLocalBridge's HTTP rules against a live bridge on a system-chosen port. The bridge
 * has a fixed token and snapshot and a voice submitter that always throws, so every route's status
 * and error body can be checked. A second test frames Opus recordings with zeppOpus and checks
 * ZeppOpusDecoder's strict and lenient readings.
 */
package com.norrovel.android.watch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.nio.ByteBuffer

/** The bridge's token check and routing, and the framing of the watch's Opus recordings. */
class ZeppBridgeRulesTest {
  private val snapshot = ZeppBridgeSnapshot(true, "desk", 5L, emptyList())
  /**
   * Decoded audio under 4 bytes throws VoiceBusyException, and anything longer throws
   * VoiceUnavailableException("global_offline"). The body's decoded size therefore picks the
   * error. With requestedPort 0 the system picks the port, and calls read boundPort.
   */
  private val bridge = ZeppLocalBridge(
    tokenProvider = { "token" },
    snapshotProvider = { snapshot },
    voiceSubmitter = { audio, _ -> if (audio.size < 4) throw VoiceBusyException() else throw VoiceUnavailableException("global_offline") },
    requestedPort = 0,
  ).apply { start() }
  private val http = OkHttpClient()

  @After
  fun close() = bridge.close()

  /**
   * A null token sends no Authorization header, and a non-null body turns the request into a POST.
   */
  private fun call(path: String, token: String? = "token", body: String? = null, vararg headers: Pair<String, String>): Pair<Int, String> {
    val request = Request.Builder().url("http://127.0.0.1:${bridge.boundPort}$path")
      .apply { token?.let { header("Authorization", "Bearer $it") } }
      .apply { headers.forEach { (name, value) -> header(name, value) } }
      .apply { if (body != null) post(body.toRequestBody()) }
      .build()
    return http.newCall(request).execute().use { it.code to it.body.string() }
  }

  @Test
  fun onlyTheTokenGetsThroughAndEachRouteAnswersItsErrors() {
    assertEquals(401, call("/v1/status", token = null).first)
    // A token that only starts with the right one is refused like a missing one.
    assertEquals(401, call("/v1/status", token = "tokenx").first)
    assertEquals(200 to snapshot.toJson(), call("/v1/status"))
    assertEquals(404, call("/v1/nothing").first)
    // "AAA=" decodes to 2 bytes, "AAAAAA==" to 4.
    assertEquals(409 to """{"error":"voice_busy"}""", call("/v1/voice", body = "AAA="))
    assertEquals(503 to """{"error":"global_offline"}""", call("/v1/voice", body = "AAAAAA=="))
    // "A!A=" is not valid base64, so it is refused before the submitter runs.
    assertEquals(400, call("/v1/voice", body = "A!A=").first)
    assertEquals(400 to """{"error":"invalid_session"}""", call("/v1/open-session", body = ""))
    // With the source session header the empty body gets past the session check, and the bridge
    // answers 503.
    assertEquals(503, call("/v1/open-session", body = "", headers = arrayOf("x-norrovel-source-session" to "s1")).first)
    // The id is 36 characters, so the refusal comes from "maybe" not being a decision.
    assertEquals(400 to """{"error":"invalid_decision"}""", call("/v1/voice-decision", body = "", headers = arrayOf("x-norrovel-voice-id" to "0".repeat(36), "x-norrovel-voice-decision" to "maybe")))
    assertEquals(404, call("/v1/voice/short").first)
  }

  @Test
  fun opusFramesAreLengthPrefixedPackets() {
    val frames = zeppOpus(3)
    // Each frame decodes to 320 * 2 bytes, so 3 frames give 1920.
    assertEquals(3, ZeppOpusDecoder.frameRanges(frames).size)
    assertEquals(3 * 320 * 2, ZeppOpusDecoder.decodeFrames(frames).size)
    // A torn tail is refused when strict, dropped when decoding.
    val torn = frames + ByteBuffer.allocate(8).putInt(500).array()
    assertThrows(IllegalArgumentException::class.java) { ZeppOpusDecoder.frameRanges(torn) }
    assertEquals(3 * 320 * 2, ZeppOpusDecoder.decodeFrames(torn).size)
    // Input with no frames at all is refused even when decoding leniently.
    assertThrows(IllegalArgumentException::class.java) { ZeppOpusDecoder.decodeFrames(ByteArray(0)) }
  }
}
