/*
 * Runs the Zepp bridge end to end. MainActivity starts against HostFixture, the
 * AgentMonitorService it started is built, and the bridge that service serves is called over HTTP
 * with the token copied from watch settings. The test checks the token gate and waits for the
 * bridge to report the host connected. It snoozes an alert and sees both counts drop, then sends a
 * recorded voice clip and polls the turn through confirmation to the brain's reply.
 */
package com.norrovel.android.watch

import android.Manifest
import android.content.ClipboardManager
import android.util.Base64
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.notifications.AgentMonitorService
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Zepp bridge the monitor serves, called as the Zepp phone app does with the pairing code. */
@RunWith(RobolectricTestRunner::class)
class ZeppBridgeTest {
  @get:Rule val fixture = HostFixture()
  private val app = RuntimeEnvironment.getApplication()
  private val http = OkHttpClient()

  /**
   * The port is read from ZeppBridgeRuntimeState because the monitor service binds the bridge, not
   * the test.
   */
  private fun call(token: String, path: String, body: String? = null, vararg headers: Pair<String, String>): Pair<Int, String> {
    val request = Request.Builder().url("http://127.0.0.1:${ZeppBridgeRuntimeState.boundPort()}$path")
      .header("Authorization", "Bearer $token")
      .apply { headers.forEach { (name, value) -> header(name, value) } }
      .apply { if (body != null) post(body.toRequestBody()) }
      .build()
    return http.newCall(request).execute().use { it.code to it.body.string() }
  }

  @Test
  fun answersStatusAndRunsAVoiceTurnToABrainReply() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup()
    // generateSequence drains started services until the monitor's. If none is found, the sequence
    // ends at null and first throws.
    val started = generateSequence { shadowOf(app).nextStartedService }
      .first { it.component?.className == AgentMonitorService::class.java.name }
    val monitor = Robolectric.buildService(AgentMonitorService::class.java, started).create().startCommand(0, 1)
    // The code as the user copies it from the watch settings.
    val settings = Robolectric.buildActivity(WatchSettingsActivity::class.java).setup().get()
    settings.findViewById<android.view.View>(R.id.copyZeppPairingCode).performClick()
    val token = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    assertEquals(401, call("wrong", "/v1/status").first)
    // The monitor reaches the host asynchronously, so status is polled until connected is true.
    waitUntil { JSONObject(call(token, "/v1/status").second).getBoolean("connected") }
    // A snooze from the watch drops the alert from the bridge's count and from the screen's.
    ZeppBridgeStateStore.appendAlert(ZeppBridgeAlert("done-1", "s-1", "codex", "finished", "done", System.currentTimeMillis()))
    // The headers name the alert's source session "s-1" and the action, and the body is left
    // empty.
    assertEquals(202, call(token, "/v1/action", "", "x-norrovel-source-session" to "s-1", "x-norrovel-action" to "snooze").first)
    assertEquals(0, JSONObject(call(token, "/v1/status").second).getJSONObject("counts").getInt("alerts"))
    val counts = Robolectric.buildActivity(WatchSettingsActivity::class.java).setup().get()
      .findViewById<android.widget.TextView>(R.id.zeppAgentCounts).text.toString()
    // Built after the snooze, the settings screen's count line ends with "alerts 0".
    assertTrue(counts, counts.endsWith("alerts 0"))

    // The bridge takes the recording as base64 text, and NO_WRAP keeps it on one line.
    val audio = Base64.encodeToString(zeppOpus(10), Base64.NO_WRAP)
    val (code, accepted) = call(token, "/v1/voice", audio)
    assertEquals(202, code)
    // voiceId from the 202 body names the turn that /v1/voice/<id> reports on.
    val id = JSONObject(accepted).getString("voiceId")
    fun turn() = JSONObject(call(token, "/v1/voice/$id").second)
    // Confirm-before-send is on by default: the watch shows the transcript and the user confirms.
    waitUntil { turn().getString("state") == "awaiting_confirmation" }
    val transcript = turn().getString("transcript")
    assertTrue(transcript, transcript.startsWith("Heard"))
    assertEquals(202, call(token, "/v1/voice-decision", "", "x-norrovel-voice-id" to id, "x-norrovel-voice-decision" to "confirm").first)
    waitUntil { turn().getString("state") == "done" }
    assertTrue(turn().getString("reply").contains(transcript))
    // Destroying the monitor stops the bridge it served.
    monitor.destroy()
  }
}
