/*
 * Runs `AgentMonitorService` under Robolectric against a fixture host whose agents exit after
 * about a second. The first test starts the service from the launcher. It checks the foreground
 * notification and that the service registered phone capabilities and asked for pushed session
 * lists. The second test creates the service with the app in the background. Session ends then
 * post completion or failure notifications with their actions and tap target, and a brain reply
 * asked for by another client posts a silent completion without repeating the task one.
 */
package com.norrovel.android.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.brain.VoiceAppVisibility
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.network.ConnectionState
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.ControlMessage
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubhost.HostSettings
import com.norrovel.stubhost.phoneCapabilities
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentMonitorServiceTest {
  /**
   * `codex` ends normally after a second, and `broken` ends with exit code 3, so one session
   * completes and the other fails.
   */
  @get:Rule val fixture = HostFixture(HostSettings(agents = mapOf("codex" to "sleep 1", "broken" to "sh -c 'sleep 1; exit 3'")))
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)

  init {
    // Granting notification permission lets the shadow manager record the notifications the
    // service posts.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  private fun titles() = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

  @Test
  fun launcherStartsTheMonitorAsARegisteredPeer() {
    Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup()
    // Launching the main screen with the fixture intent starts the monitor; the started services
    // are searched for it.
    val started = generateSequence { shadowOf(app).nextStartedService }
      .first { it.component?.className == AgentMonitorService::class.java.name }
    // `startCommand` is what puts the service in the foreground, so the foreground notification
    // can be read only after it.
    val monitor = Robolectric.buildService(AgentMonitorService::class.java, started).create().startCommand(0, 1)
    assertEquals(app.getString(R.string.monitoring_agents), shadowOf(monitor.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    waitUntil { fixture.host.phoneCapabilities()?.contains("phone.actions.todo") == true }
    // Its client asked for pushed session lists, and the host agreed.
    waitUntil { fixture.host.connections.any { it.pushSessions } }
    monitor.destroy()
  }

  @Test
  fun sessionTransitionsAndBackgroundRepliesPostNotifications() {
    SettingsStore.applyDebugIntent(app, fixture.intent())
    // No screen is open: the app is in the background.
    VoiceAppVisibility.setForeground(false)
    // The service is created without `startCommand`; its connection still reaches the host, as the
    // next wait shows.
    val monitor = Robolectric.buildService(AgentMonitorService::class.java).create()
    waitUntil { fixture.host.phoneCapabilities() != null }
    fixture.host.startSession("codex")
    fixture.host.startSession("broken")
    waitUntil { titles().containsAll(listOf(app.getString(R.string.task_complete), app.getString(R.string.agent_failed))) }
    val done = shadowOf(manager).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.task_complete) }
    // A completion offers snooze and open, in that order.
    assertEquals(listOf(R.string.watch_action_snooze, R.string.watch_handoff_open_global).map(app::getString), done.actions.map { it.title.toString() })
    // Tapping the completion opens `TerminalActivity`.
    assertEquals(TerminalActivity::class.java.name, shadowOf(done.contentIntent).savedIntents.last().component?.className)
    // A brain reply that another client asked for reaches the monitor too.
    val prompt = NorrovelClient(SettingsStore.load(app), object : NorrovelClient.Listener {
      override fun onConnectionState(state: ConnectionState) = Unit
      override fun onReady(client: NorrovelClient) {
        // Sends the brain prompt as soon as this second client is ready.
        client.sendControl("t" to "brain_send", "requestId" to "r1", "text" to "hello")
      }
      override fun onControl(message: ControlMessage) = Unit
      override fun onPtyOutput(sid: Int, data: ByteArray) = Unit
    })
    prompt.connect()
    waitUntil { app.getString(R.string.silent_completed) in titles() }
    prompt.disconnect()
    // The brain reply must not raise a second task-complete notification.
    assertEquals(1, titles().count { it == app.getString(R.string.task_complete) })
    monitor.destroy()
  }
}
