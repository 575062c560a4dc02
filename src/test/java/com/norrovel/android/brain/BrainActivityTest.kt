/*
 * Drives BrainActivity, opened from the launcher's toolbar, against the fixture's host. The tests
 * cover prompts and replies, cancelling a dispatched command, the new, history and clear menu
 * actions, image attachments, tapping timeline cards, and resending an unconfirmed prompt after a
 * reconnect. await polls through waitUntil and advances the main looper 50 ms on each try, so the
 * screen's timed work keeps running while the host answers. The screen is read through
 * visibleText, and cards and clickable rows are found by the text they show. The tall screen
 * qualifier lets the timeline attach more rows, because card searches only attached children.
 */
package com.norrovel.android.brain

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.latestAlertDialog
import com.norrovel.android.testing.visibleText
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubhost.brain
import java.io.ByteArrayInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class BrainActivityTest {
  @get:Rule val fixture = HostFixture()

  /**
   * Set only by openFromLauncher. Every test calls it first, since the helpers below read this
   * field.
   */
  private lateinit var brain: BrainActivity

  /** Opens the brain screen as the launcher's toolbar does and waits for the first snapshot. */
  private fun openFromLauncher() {
    val main = Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup().get()
    // Runs the toolbar item as a tap would. The launcher's started intent is then used to build
    // the brain screen.
    main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_global, 0)
    brain = Robolectric.buildActivity(BrainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    // Ready means the connected status is shown and the progress indicator is hidden.
    await { text(R.id.connectionStatus) == brain.getString(R.string.connected) && !view<View>(R.id.progress).isShown }
  }

  /** Waits while the app's clock runs (snapshot polling, layout), so fake time passes too. */
  private fun await(condition: () -> Boolean) = waitUntil {
    // Each poll moves fake time 50 ms, so a condition that depends on polling can become true.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
  }

  private fun <T : View> view(id: Int): T = brain.findViewById(id)
  private fun text(id: Int) = view<TextView>(id).text.toString()
  private fun screen() = visibleText(brain.window.decorView)
  /**
   * True when any visible text piece contains part as a substring.
   */
  private fun shows(part: String) = screen().any { part in it }

  private fun send(prompt: String) {
    view<TextView>(R.id.composerInput).text = prompt
    view<View>(R.id.sendButton).performClick()
  }

  /** The card in the timeline that shows a text containing part. */
  private fun card(part: String): View {
    val timeline = view<androidx.recyclerview.widget.RecyclerView>(R.id.timeline)
    // Searches only attached timeline children, and first throws when no card shows part.
    return (0 until timeline.childCount).map { timeline.getChildAt(it) }.first { row -> visibleText(row).any { part in it } }
  }

  /**
   * Takes the next started intent off the queue either way, and returns its session_id only when
   * it targets TerminalActivity.
   */
  private fun openedSession(): String? = shadowOf(brain).nextStartedActivity
    ?.takeIf { it.component?.className == TerminalActivity::class.java.name }
    ?.getStringExtra("session_id")

  private fun menu(id: Int) = view<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

  /**
   * Presses the positive button of the newest dialog.
   */
  private fun confirm() = latestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

  @Test
  fun promptGetsTheHostsReply() {
    openFromLauncher()
    send("hello brain")
    // The host's reply reports how many images came with the prompt, none here. The input is
    // expected to be cleared after sending.
    await { shows("Received \"hello brain\" with 0 image(s)") }
    assertEquals("", text(R.id.composerInput))
  }

  @Test
  fun cancelStopsARunningRequest() {
    openFromLauncher()
    // A backticked command is expected to become a dispatched task that the host runs as a
    // session.
    send("run `sleep 30`")
    // The silent cancel button shows only while the request runs.
    await { shows(brain.getString(R.string.brain_dispatched)) && view<View>(R.id.silentCancelButton).isShown }
    view<View>(R.id.silentCancelButton).performClick()
    confirm()
    await { shows(brain.getString(R.string.brain_cancelled)) && !view<View>(R.id.silentCancelButton).isShown }
    // The cancelled text result shows its text; the session is gone from the host.
    assertTrue(shows("Cancelled `sleep 30`"))
    await { fixture.host.sessions.isEmpty() }
  }

  @Test
  fun newHistoryAndClearChangeTheConversation() {
    openFromLauncher()
    send("first prompt")
    await { shows("Received \"first prompt\"") }
    menu(R.id.action_brain_new)
    await { view<View>(R.id.emptyState).isShown }
    // The first history entry is the conversation from before "new", so its earlier reply shows
    // again.
    menu(R.id.action_brain_history)
    latestAlertDialog().listView.let { it.performItemClick(null, 0, it.adapter.getItemId(0)) }
    await { shows("Received \"first prompt\"") }
    // Clearing is refused while a task is dispatched, then confirmed once it has ended.
    send("run `sleep 3`")
    await { shows(brain.getString(R.string.brain_dispatched)) && text(R.id.composerInput).isEmpty() }
    // While the task is still dispatched, clear only reports busy. After completion, the second
    // clear asks for confirmation.
    menu(R.id.action_brain_clear)
    await { shows(brain.getString(R.string.brain_action_busy)) }
    await { shows(brain.getString(R.string.brain_completed)) }
    menu(R.id.action_brain_clear)
    confirm()
    await { view<View>(R.id.emptyState).isShown }
  }

  @Test
  fun imagesGoWithThePromptAndALongPressDiscardsThem() {
    openFromLauncher()
    fun attach(vararg uris: Uri) {
      // Gives each URI a readable stream of its own string's bytes, so reading the picked images
      // succeeds.
      uris.forEach { uri -> shadowOf(brain.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(uri.toString().toByteArray()) } }
      view<View>(R.id.attachmentButton).performClick()
      // The first URI starts the ClipData and the rest are added as items, the shape a multi-item
      // pick result takes.
      val data = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
      // Answers the picker request that the attachment button started, with RESULT_OK and the
      // chosen URIs.
      shadowOf(brain).receiveResult(shadowOf(brain).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
      // The button label shows how many images are waiting.
      await { text(R.id.attachmentButton) == brain.getString(R.string.brain_images_selected, uris.size) }
    }
    attach(Uri.parse("content://photos/1"), Uri.parse("content://photos/2"))
    send("look at these")
    await { shows("Received \"look at these\" with 2 image(s)") }
    // After the send, the label returns to the plain text, so the attachments went with that
    // prompt.
    assertEquals(brain.getString(R.string.brain_images), text(R.id.attachmentButton))
    attach(Uri.parse("content://photos/3"))
    // A long press discards the pending attachment: the label resets and the attachment store
    // holds nothing.
    view<MaterialButton>(R.id.attachmentButton).performLongClick()
    assertEquals(brain.getString(R.string.brain_images), text(R.id.attachmentButton))
    assertEquals(null, BrainImageAttachmentStore(brain).current())
  }

  @Test
  fun timelineItemsOpenTheirSessionsAndLinks() {
    openFromLauncher()
    // The header names the host by its reported host name.
    assertEquals(brain.getString(R.string.brain_host, "Stand-in host"), text(R.id.hostLabel))
    send("run `sleep 30` and see https://example.org/report")
    await { shows(brain.getString(R.string.brain_dispatched)) && text(R.id.composerInput).isEmpty() }
    // single() requires the dispatch to have started exactly one session on the host.
    val session = fixture.host.sessions.values.single().sessionId
    send("which sessions run?")
    await { shows("Received \"which sessions run?\"") && shows("Sessions on Stand-in host") }

    card(brain.getString(R.string.brain_dispatched)).performClick()
    assertEquals(session, openedSession())
    card("Preview").performClick()
    assertEquals(session, openedSession())
    // The link card opens the URL that the prompt contained.
    card("Link").performClick()
    assertEquals(Uri.parse("https://example.org/report"), shadowOf(brain).nextStartedActivity.data)
    // The agent_list card's row for the running session.
    card("Sessions on Stand-in host").let { result -> visibleRow(result, "sleep 30") }.performClick()
    assertEquals(session, openedSession())
    // The silent forks' execution traces: the answered one done with its agent_list step.
    assertTrue(shows("✓ 1 session(s)"))
  }

  /**
   * Walks the tree breadth-first, one level at a time, starting with root itself. generateSequence
   * stops once a level has no children. It returns the first clickable view whose text contains
   * part, and throws when there is none.
   */
  private fun visibleRow(root: View, part: String): View =
    generateSequence(listOf(root)) { level -> level.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.takeIf { it.isNotEmpty() } }
      .flatten().first { it.isClickable && visibleText(it).any { text -> part in text } }

  @Test
  fun anUnconfirmedSendIsDroppedAndAPendingOneGoesAgainOnReconnect() {
    // Records the requestId of every brain_send the host receives. The lock is needed because the
    // handler runs on the host's thread while the test reads on its own.
    val received = mutableListOf<String?>()
    fixture.host.on("brain_send") { _, message -> synchronized(received) { received += message.string("requestId") } }
    openFromLauncher()
    send("nobody answers")
    await { synchronized(received) { received.size == 1 } }
    // Fifteen seconds of fake time pass without an answer. The send is then marked unconfirmed and
    // the button is enabled again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
    assertEquals(brain.getString(R.string.brain_send_unconfirmed), text(R.id.composerStatus))
    assertTrue(view<View>(R.id.sendButton).isEnabled)

    // Sent again, then the connection drops before any acceptance: the reconnect resends it under its id.
    view<View>(R.id.sendButton).performClick()
    await { synchronized(received) { received.size == 2 } }
    // From here on the host's brain answers each brain_send, and closing every connection forces
    // the screen to reconnect.
    fixture.host.on("brain_send") { connection, message -> fixture.host.brain.send(connection, message) }
    fixture.host.connections.forEach { it.close() }
    await { shows("Received \"nobody answers\"") }
    // The first stored message's id is the resent request id followed by "-user", so the reconnect
    // resent the second send under that send's own id.
    assertEquals(received[1], fixture.host.brain.current.messages.first()["id"].toString().removeSuffix("-user"))
  }
}
