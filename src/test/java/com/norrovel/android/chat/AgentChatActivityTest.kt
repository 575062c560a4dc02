/*
 * Drives the chat screen under Robolectric against a stub host that the fixture rule runs,
 * configured with the AGENT command below. A test reaches the chat through the launcher's session
 * list, where tapSession clicks the row and started picks that screen's intent out of the launched
 * intents, or it starts the chat straight from an intent; openChat then builds the activity and
 * takes the ChatPage shadow of its web view. The main, chat and page fields are set only by those
 * helpers, so each test calls them before anything else. Assertions read what the activity sent to
 * the page through ChatPage.ops and texts, and host effects through fixture.host.
 */
package com.norrovel.android.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.content.ArtifactPreviewActivity
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubhost.HostSettings
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * ChatPage replaces WebView's shadow, so every receive script the activity evaluates is recorded
 * and the test can post messages as the page would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChatPage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AgentChatActivityTest {
  /**
   * JUnit makes a new instance per test, so each test's host gets its own empty temporary root.
   */
  private val root: File = Files.createTempDirectory("chat-host").toFile()
  /**
   * The rule wraps each test; fixture.intent() is the start intent given to the launcher in
   * tapSession.
   */
  @get:Rule val fixture = HostFixture(HostSettings(root = root, agents = mapOf("agent" to AGENT)))
  /**
   * These three are set only by tapSession and openChat; reading one before those run throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var main: MainActivity
  private lateinit var chat: AgentChatActivity
  private lateinit var page: ChatPage

  /** Opens the one session from the launcher's list, as a person taps it; returns the screen it opened. */
  private fun tapSession(screen: Class<*>): Intent {
    // The launcher is rebuilt on each call, so started() drains the intents of the activity the
    // click was made on.
    main = Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup().get()
    val list = main.findViewById<RecyclerView>(R.id.sessionList)
    // The list fills from the host asynchronously, so the test waits for the single row of the one
    // session it started before clicking.
    waitUntil { list.childCount == 1 }
    list.getChildAt(0).performClick()
    return started(screen)
  }

  /** Waits for the app to start screen, passing over other starts (the notification permission request). */
  private fun started(screen: Class<*>): Intent {
    var found: Intent? = null
    waitUntil {
      // nextStartedActivity removes and returns one intent per call and returns null when none is
      // left, which ends the sequence. Intents for other screens are consumed and dropped, and the
      // check repeats until the wanted screen's intent turns up.
      found = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
      found != null
    }
    return found!!
  }

  /** Starts the chat with intent and plays the page loading; waits for a snapshot unless told not to. */
  private fun openChat(intent: Intent, snapshot: Boolean = true) {
    // setup() runs the activity through create, start, resume and visible, so the web view is
    // already in surfaceContainer when it is looked up.
    chat = Robolectric.buildActivity(AgentChatActivity::class.java, intent).setup().get()
    // The web view is the container's first child, and ChatPage.of returns the shadow that @Config
    // installed on it.
    page = ChatPage.of(chat.findViewById<FrameLayout>(R.id.surfaceContainer).getChildAt(0) as WebView)
    // Page JavaScript never runs here, so the test posts the ready op the page would send, and the
    // activity answers it with a snapshot.
    page.post("op" to "ready")
    // Pass snapshot = false when the test expects no snapshot, or expects the activity to hand off
    // to the terminal.
    if (snapshot) waitUntil { page.ops("snapshot").isNotEmpty() }
  }

  private fun openHerdrChat() {
    val session = fixture.host.startSession("agent")
    // The agent prints 1 to 60 first, so seeing 60 with its line ending means all the history
    // exists before the chat subscribes.
    waitUntil { String(session.recentOutput()).contains("60\r\n") }
    openChat(tapSession(AgentChatActivity::class.java))
  }

  private fun send(text: String) {
    // Typing into the composer and clicking send follows the path a person takes; tests then watch
    // for the agent's got[...] echo or the pending ops.
    chat.findViewById<EditText>(R.id.composerInput).setText(text)
    chat.findViewById<View>(R.id.composerSend).performClick()
  }

  private fun menuAction(index: Int) {
    // The toolbar's menu is cast to MenuBuilder, whose performItemAction runs an item's action as
    // a tap would. index is the item's position: the tests below use 0 for the terminal and 1 for
    // load earlier.
    val menu = chat.findViewById<MaterialToolbar>(R.id.toolbar).menu as MenuBuilder
    menu.performItemAction(menu.getItem(index), 0)
  }

  /**
   * With no clip, toString on the null text returns the string "null", not null.
   */
  private fun clipboard() = chat.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()

  private fun visible(id: Int) = chat.findViewById<View>(id).visibility == View.VISIBLE

  @Test
  fun aHerdrSessionFromTheListOpensAsItsTranscript() {
    openHerdrChat()
    val snapshot = page.ops("snapshot").single()
    assertEquals((11..60).map(Int::toString), page.texts())
    assertEquals(10, snapshot.getInt("cursor"))
    // The status view hides only after the snapshot has been shown.
    waitUntil { !visible(R.id.chatStatus) }
  }

  @Test
  fun aSessionWithoutHistoryFallsBackToTheTerminal() {
    // The shell session has no chat history, so the list opens it in the terminal. The test then
    // forces the chat open with that same intent and expects the chat to hand off to the terminal
    // for the same session_id.
    val shell = fixture.host.startSession("shell")
    val intent = tapSession(TerminalActivity::class.java)
    openChat(intent.setClass(main, AgentChatActivity::class.java), snapshot = false)
    assertEquals(shell.sessionId, started(TerminalActivity::class.java).getStringExtra("session_id"))
  }

  @Test
  fun aHostThatSendsNoSnapshotIsTooOld() {
    val subscribed = AtomicBoolean()
    // The handler only records the subscribe; the test expects no snapshot to follow it.
    fixture.host.on("agent_chat_subscribe") { _, _ -> subscribed.set(true) }
    fixture.host.startSession("agent")
    openChat(tapSession(AgentChatActivity::class.java), snapshot = false)
    waitUntil { subscribed.get() }
    // Advancing the main looper 8 seconds runs the activity's wait for a snapshot past its end,
    // after which it shows the host-update toast and starts the terminal.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    assertEquals(chat.getString(R.string.agent_chat_host_update), ShadowToast.getTextOfLatestToast())
    started(TerminalActivity::class.java)
  }

  @Test
  fun aSentLineReachesTheSessionAndItsOutputAppears() {
    openHerdrChat()
    send("hello")
    // The agent answers hello with got[hello], and the last pending op's state must reach
    // observed; the sent line itself appears in the transcript too.
    waitUntil { "got[hello]" in page.texts() && page.ops("pending").lastOrNull()?.optString("state") == "observed" }
    assertTrue("hello" in page.texts())
  }

  @Test
  fun aFailedSendRetriesTheSameTextAndAnUnansweredOneBecomesUncertainAndCopies() {
    openHerdrChat()
    val sent = CopyOnWriteArrayList<String>()
    val generation = page.ops("snapshot").single().getInt("generation")
    // Each sent text is recorded. The first two get a failed delivery carrying the snapshot's
    // generation, so the activity accepts them as current; the third gets no answer at all.
    fixture.host.on("agent_chat_send") { connection, message ->
      sent += message.string("text")!!
      if (sent.size <= 2) connection.send(
        "t" to "agent_chat_delivery", "requestId" to message.string("requestId"),
        "conversationId" to message.string("conversationId"), "generation" to generation,
        "state" to "failed", "error" to "refused")
    }
    send("hi")
    waitUntil { visible(R.id.retry) }
    // Retry resends the restored text, so sent becomes hi, hi after the second failure.
    chat.findViewById<View>(R.id.retry).performClick()
    waitUntil { sent.size == 2 && visible(R.id.retry) }
    assertEquals(listOf("hi", "hi"), sent)
    // Send is clicked without typing, so it sends the text that the second failure restored.
    chat.findViewById<View>(R.id.composerSend).performClick()
    waitUntil { sent.size == 3 }
    // With no answer, 45 seconds of main-looper time make the send uncertain, and copyPending then
    // offers its text.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
    assertTrue(visible(R.id.copyPending))
    chat.findViewById<View>(R.id.copyPending).performClick()
    assertEquals("hi", clipboard())
  }

  @Test
  fun keysReachTheSession() {
    openHerdrChat()
    chat.findViewById<View>(R.id.chatKeyTab).performClick()
    chat.findViewById<View>(R.id.chatKeyEnter).performClick()
    // The tab reaches the session and Enter ends the line, so the agent echoes a tab inside got[].
    waitUntil { "got[\t]" in page.texts() }
    // Ctrl then a typed d is ctrl-d: end of input, so the agent's loop ends.
    chat.findViewById<View>(R.id.chatKeyCtrl).performClick()
    chat.findViewById<EditText>(R.id.composerInput).append("d")
    // The d is taken by the Ctrl modifier and never stays in the composer.
    assertEquals("", chat.findViewById<EditText>(R.id.composerInput).text.toString())
    // After end of input the read fails, the while loop ends, and sh exits with status 0.
    waitUntil { fixture.host.sessions.values.single().exitCode == 0 }
    // An ended session takes no more keys.
    waitUntil { !chat.findViewById<View>(R.id.chatKeyEsc).isEnabled }
  }

  @Test
  fun loadEarlierBringsTheMessagesBeforeTheSnapshot() {
    openHerdrChat()
    // Menu item 1 makes the activity send the page one load-earlier op.
    menuAction(1)
    assertEquals(1, page.ops("load-earlier").size)
    // The page's reply is played here: an earlier request with the current generation and the
    // snapshot's cursor 10.
    page.post("op" to "earlier", "generation" to page.ops("snapshot").single().getInt("generation"), "cursor" to 10)
    waitUntil { page.ops("earlier").isNotEmpty() }
    assertTrue(page.ops("earlier").single().getBoolean("atHead"))
    assertEquals((1..10).map(Int::toString), page.texts().takeLast(10))
  }

  @Test
  fun aPastedImageUploadsAndItsPathJoinsTheSend() {
    openHerdrChat()
    val image = Uri.parse("content://test/image.png")
    // A real 4x4 PNG is encoded, and the broken URI yields bytes that no image decoder can read.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
    shadowOf(chat.contentResolver).registerInputStreamSupplier(image) { png.toByteArray().inputStream() }
    val broken = Uri.parse("content://test/broken.png")
    shadowOf(chat.contentResolver).registerInputStreamSupplier(broken) { "no pixels".byteInputStream() }
    val input = chat.findViewById<EditText>(R.id.composerInput)
    // performReceiveContent with a clipboard-sourced image clip sends the URI through the
    // composer's receive-content path, as a real paste does.
    fun paste(uri: Uri) = ViewCompat.performReceiveContent(
      input, ContentInfoCompat.Builder(ClipData("image", arrayOf("image/png"), ClipData.Item(uri)), ContentInfoCompat.SOURCE_CLIPBOARD).build(),
    )
    // An image the encoder cannot read is dropped with a toast that says so.
    paste(broken)
    waitUntil { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.image_upload_failed, "Not a readable image") }
    paste(image)
    val status = chat.findViewById<TextView>(R.id.composerAttachmentStatus)
    // Only the readable image counts, so the attachment status reads one attachment.
    waitUntil { status.text == chat.getString(R.string.composer_attachments, 1) }
    send("look")
    waitUntil { page.texts().any { it.startsWith("got[look /") } }
    // The agent echoes "look" followed by the uploaded file's host path; the prefix and the
    // closing bracket are stripped to get the path.
    val path = page.texts().first { it.startsWith("got[look /") }.removePrefix("got[look ").removeSuffix("]")
    // The stub host writes under the test's temporary root, so the upload can be checked on the
    // local disk.
    assertTrue(File(path).isFile)
  }

  @Test
  fun pageLinksOpenAndCopiesCopy() {
    openHerdrChat()
    // A copy op from the page puts its data on the clipboard.
    page.post("op" to "copy", "data" to "copied text")
    waitUntil { clipboard() == "copied text" }
    // An open op with an https URL starts the artifact preview.
    page.post("op" to "open", "url" to "https://example.com/a.png")
    started(ArtifactPreviewActivity::class.java)
  }

  @Test
  fun theTerminalActionOpensTheTerminalFromNowOn() {
    openHerdrChat()
    // Menu item 0 opens the terminal for this session and stores a TERMINAL override for it.
    menuAction(0)
    val terminal = started(TerminalActivity::class.java)
    val sessionId = fixture.host.sessions.keys.single()
    assertEquals(sessionId, terminal.getStringExtra("session_id"))
    assertEquals(SessionUi.TERMINAL, SessionUiSettings.overrideFor(chat, sessionId))
    // Tapping the row again in the launcher now opens the terminal, though this session opened in
    // chat at first.
    main.findViewById<RecyclerView>(R.id.sessionList).getChildAt(0).performClick()
    started(TerminalActivity::class.java)
  }

  private companion object {
    /** An agent that prints 60 lines, then answers each line it reads with got[line]. */
    const val AGENT = "sh -c 'seq 1 60; while IFS= read -r l; do echo \"got[\$l]\"; done'"
  }
}
