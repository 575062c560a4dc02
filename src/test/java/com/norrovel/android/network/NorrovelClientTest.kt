/*
 * Connects a `NorrovelClient` to the fixture host and records every listener callback as a string.
 * The test then checks the exact order of states and messages on a good connection and on a
 * refused secret. It also checks that nothing more arrives, and that `sendControl` returns false,
 * once the connection has ended.
 */
package com.norrovel.android.network

import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client's state order against the stand-in, and its silence once it is done. */
@RunWith(RobolectricTestRunner::class)
class NorrovelClientTest {
  @get:Rule val fixture = HostFixture()

  /**
   * The list is appended to from client callbacks and read by the test thread, hence a
   * copy-on-write list.
   */
  private class Recorder : NorrovelClient.Listener {
    val events = CopyOnWriteArrayList<String>()
    // States are recorded by `toString`, which is why a failure appears as `Failed(message=...)`
    // in the assertions.
    override fun onConnectionState(state: ConnectionState) { events += state.toString() }
    override fun onReady(client: NorrovelClient) { events += "ready" }
    override fun onControl(message: ControlMessage) { events += message.type }
    override fun onPtyOutput(sid: Int, data: ByteArray) { events += "pty" }
  }

  private fun connect(secret: String): Pair<NorrovelClient, Recorder> {
    val recorder = Recorder()
    val settings = ConnectionSettings(fixture.host.url, fixture.host.hostId, secret, "")
    return NorrovelClient(settings, recorder).also { it.connect() } to recorder
  }

  @Test
  fun connectsInOrderAndIsSilentAfterDisconnect() {
    val (client, recorder) = connect(fixture.host.secret)
    waitUntil { "host_list_result" in recorder.events }
    assertEquals(listOf("Connecting", "Authenticating", "Connected", "ready", "host_list_result"), recorder.events)
    client.disconnect()
    // This broadcast goes out after `disconnect`; it must not reach the recorder.
    fixture.host.broadcast("t" to "session_list_result", "sessions" to emptyList<Any>())
    waitUntil { fixture.host.connections.isEmpty() }
    // Gives any late callback time to land before the count is checked.
    Thread.sleep(200)
    assertEquals(5, recorder.events.size)
    assertEquals(false, client.sendControl("t" to "session_list"))
  }

  @Test
  fun aRefusedSecretFailsOnceWithTheHostsMessage() {
    val (client, recorder) = connect("wrong")
    // Waits for the failure and for the host to drop the socket, then sleeps so a second failure
    // would show up.
    waitUntil { recorder.events.size == 3 && fixture.host.connections.isEmpty() }
    Thread.sleep(200)
    assertEquals(listOf("Connecting", "Authenticating", "Failed(message=Authentication failed: wrong secret)"), recorder.events)
    assertEquals(false, client.sendControl("t" to "session_list"))
  }
}
