/*
 * Exercises MainActivity against the fixture's StandInHost. The tests cover connecting and
 * retrying, a refused secret, the order and refresh of the session list, the new-session menu,
 * killing a session, switching hosts by chip, and each host chip's long-press action. Helpers read
 * the status text, each row's meta line and the chips straight from the view tree. waitUntil polls
 * while the host answers on its own threads, and idleFor advances the main looper's fake clock so
 * timed retries and refreshes fire. Assertions check both the screen and the host's records of
 * connections, sessions and network policies.
 */
package com.norrovel.android

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.protocol.HostNetworkPolicy
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.latestAlertDialog
import com.norrovel.android.testing.popupItems
import com.norrovel.android.testing.tapDialogButton
import com.norrovel.android.testing.tapDialogItem
import com.norrovel.android.testing.tapPopupItem
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubhost.HostSettings
import com.norrovel.stubhost.StandInHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher's jobs, tapped as a person does, against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Configures one agent, "codex", which the new-session menu is expected to list as "Codex" after
   * "Shell".
   */
  @get:Rule val fixture = HostFixture(HostSettings(agents = mapOf("codex" to "cat")))
  private val host get() = fixture.host

  /**
   * By default the intent points the launcher at the fixture's host, and tests add extras to it
   * when they need a different setup.
   */
  private fun open(intent: android.content.Intent = fixture.intent()): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

  private val MainActivity.status get() = findViewById<TextView>(R.id.connectionStatus).text.toString()

  /** Each row's meta line, which starts with its session id. */
  private fun MainActivity.rows(): List<String> {
    // childCount covers only the rows the RecyclerView has attached, and they are read in child
    // order.
    val list = findViewById<RecyclerView>(R.id.sessionList)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.meta).text.toString() }
  }

  private fun MainActivity.chip(text: String): Chip {
    val chips = findViewById<ChipGroup>(R.id.hostChips)
    // first throws when no chip shows the text, so a rename that did not apply fails at the
    // lookup.
    return (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.text == text }
  }

  private fun MainActivity.waitConnected() = waitUntil { status == getString(R.string.connected) }

  /**
   * Runs main-looper tasks that fall due within the given span of fake time.
   */
  private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  @Test
  fun connectsAndRetriesThreeSecondsAfterAFailure() {
    // Keeps the port so a new host can later listen where the launcher keeps trying.
    val port = host.port
    host.stop()
    val activity = open()
    // With nothing listening, the status turns to reconnecting.
    waitUntil { activity.status == activity.getString(R.string.reconnecting) }
    // A new host with the same settings on the same port.
    val again = StandInHost(host.settings.copy(port = port)).start()
    try {
      // Three seconds of fake time let the pending retry run, and it reaches the new host, which
      // records exactly one connection.
      idleFor(3_000)
      activity.waitConnected()
      assertEquals(1, again.connections.size)
    } finally {
      again.stop()
    }
  }

  @Test
  fun aWrongSecretShowsAndWaits() {
    // The DEBUG_SECRET extra replaces the fixture's secret, so the host rejects the login.
    val activity = open(fixture.intent().putExtra(SettingsStore.DEBUG_SECRET, "wrong"))
    waitUntil { activity.status == "Authentication failed: wrong secret" }
    // Five seconds of fake time, a short real pause for host threads, then a final idle. After all
    // of that the status is unchanged and the host holds no connection, so no retry followed the
    // rejection.
    idleFor(5_000)
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("Authentication failed: wrong secret", activity.status)
    assertTrue(host.connections.isEmpty())
  }

  @Test
  fun listsSessionsActiveFirstThenNewestAndRefreshes() {
    val activity = open()
    waitUntil { activity.findViewById<TextView>(R.id.emptyTitle).text == activity.getString(R.string.no_sessions) }
    val older = host.startSession("shell")
    // The real pause gives the two sessions different start times, so "newer" is strictly newer.
    Thread.sleep(50)
    val newer = host.startSession("shell")
    // Attaching makes the older session the active one, which puts it first despite its age.
    host.connections.single().attach(older)
    // Advances the fake clock so any timed refresh of the list fires before the rows are polled.
    idleFor(2_500)
    // Each meta line starts with the session id, so the text before the first space is the id.
    waitUntil { activity.rows().map { it.substringBefore(" ") } == listOf(older.sessionId, newer.sessionId) }
    host.connections.single().detach(older)
    idleFor(2_500)
    // After detaching, neither session is active, so they fall back to newest first.
    waitUntil { activity.rows().map { it.substringBefore(" ") } == listOf(newer.sessionId, older.sessionId) }
  }

  @Test
  fun newSessionMenuListsTheAgentsAndOpensTheTerminal() {
    val activity = open()
    activity.waitConnected()
    // agents_result may arrive after Connected: open the menu again until it lists the agent.
    waitUntil {
      activity.findViewById<android.view.View>(R.id.newSession).performClick()
      popupItems() == listOf("Shell", "Codex")
    }
    tapPopupItem("Codex")
    val started = shadowOf(activity).nextStartedActivity
    // Intent does not compare by content, so the test compares the component and then each extra
    // of the intent that TerminalActivity.createIntent builds for "codex". Extras present only on
    // the started intent are not checked.
    val expected = TerminalActivity.createIntent(activity, "codex")
    assertEquals(expected.component, started.component)
    expected.extras!!.keySet().forEach { assertEquals(expected.extras!!.get(it), started.extras!!.get(it)) }
  }

  @Test
  fun killRemovesTheRowAndTheProcess() {
    val session = host.startSession("shell")
    val activity = open()
    waitUntil { activity.rows().size == 1 }
    // The row's more button opens a popup, and killing asks for confirmation before it acts.
    activity.findViewById<RecyclerView>(R.id.sessionList).getChildAt(0).findViewById<android.view.View>(R.id.more).performClick()
    tapPopupItem(activity.getString(R.string.kill_session))
    tapDialogButton(DialogInterface.BUTTON_POSITIVE)
    // Checked without waiting: the row is gone and the empty state shows as soon as the kill is
    // confirmed, while the host's removal is awaited afterwards.
    assertFalse(activity.findViewById<RecyclerView>(R.id.sessionList).isShown)
    assertEquals(activity.getString(R.string.no_sessions), activity.findViewById<TextView>(R.id.emptyTitle).text)
    waitUntil { !host.sessions.containsKey(session.sessionId) }
  }

  @Test
  fun tappingAnotherHostChipSwitchesToIt() {
    // A second host with its own id, name and secret. Saving a profile for it gives the launcher a
    // second chip.
    val second = StandInHost(HostSettings(hostId = "second", hostName = "Second host", secret = "other")).start()
    try {
      val session = second.startSession("shell")
      SettingsStore.save(RuntimeEnvironment.getApplication(), ConnectionSettings(second.url, "second", "other", ""))
      val activity = open()
      activity.waitConnected()
      // The chip is labelled with the host id "second" until that host has reported its name.
      activity.chip("second").performClick()
      waitUntil { activity.rows().map { it.substringBefore(" ") } == listOf(session.sessionId) }
      assertEquals("Second host", activity.chip("Second host").text)
      // Switching drops the connection to the first host, while the second host holds exactly one.
      waitUntil { host.connections.isEmpty() }
      assertEquals(1, second.connections.size)
    } finally {
      second.stop()
    }
  }

  @Test
  fun hostChipActionsRenameSetNetworkDisconnectReconnectAndUnpair() {
    val app = RuntimeEnvironment.getApplication()
    val activity = open()
    activity.waitConnected()

    // The first host's chip is found by the host name it reports.
    activity.chip("Stand-in host").performLongClick()
    tapDialogItem(activity.getString(R.string.rename_host))
    latestAlertDialog().findViewById<EditText>(R.id.hostAlias)!!.setText("Desk")
    tapDialogButton(DialogInterface.BUTTON_POSITIVE)
    assertEquals("Desk", activity.chip("Desk").text)

    activity.chip("Desk").performLongClick()
    tapDialogItem(activity.getString(R.string.network_policy_action))
    // Choosing direct is both stored in the profile and sent to the host, which records it among
    // its network policies.
    tapDialogItem(activity.getString(R.string.network_policy_direct_detail))
    waitUntil { SettingsStore.load(app).networkPolicy == HostNetworkPolicy.DIRECT && "direct" in host.networkPolicies.values }

    activity.chip("Desk").performLongClick()
    tapDialogItem(activity.getString(R.string.disconnect))
    // Disconnect shows the paused status at once, and the host sees the connection close
    // afterwards.
    assertEquals(activity.getString(R.string.connection_paused), activity.status)
    waitUntil { host.connections.isEmpty() }

    activity.chip("Desk").performLongClick()
    tapDialogItem(activity.getString(R.string.reconnect))
    activity.waitConnected()

    activity.chip("Desk").performLongClick()
    // Once confirmed, unpairing removes the only saved profile and sends the launcher to
    // connection settings.
    tapDialogItem(activity.getString(R.string.unpair_host))
    tapDialogButton(DialogInterface.BUTTON_POSITIVE)
    assertTrue(SettingsStore.profiles(app).isEmpty())
    assertEquals(ConnectionSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
  }
}
