/*
 * Exercises the terminal screen against the stub host with real shell processes: attaching,
 * reconnecting, composer and key-row input, image uploads, the clipboard, closing, the review and
 * brain entry points, the mobile text presentation, and failures that must not be retried. The
 * TerminalPage shadow stands in for the page's JavaScript: tests call bridge methods through it
 * and read back the scripts the screen evaluated, so terminal output is checked as decoded writes,
 * not drawn text. Extension helpers at the end reach the toolbar, composer and status views and
 * play taps, menu items and image picks.
 */
package com.norrovel.android.terminal

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.brain.BrainActivity
import com.norrovel.android.chat.SessionUi
import com.norrovel.android.chat.SessionUiSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.review.ReviewActivity
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.latestAlertDialog
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubhost.HostSettings
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TerminalPage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalActivityTest {
  /**
   * The session folder, where uploads land and where the review test creates its git repository.
   */
  private val root: File = Files.createTempDirectory("terminal").toFile()
  // A plain sh: an interactive bash here runs ~/.bashrc, which may wait a minute on a pyenv lock.
  @get:Rule val fixture = HostFixture(HostSettings(root = root, agents = mapOf("agent" to "cat"), shell = "/bin/sh"))

  @Test
  fun attachShowsTheOutputFollowsTheTitleReconnectsAndShowsTheExit() {
    val session = fixture.host.startSession("shell")
    // The arithmetic makes "before-42" appear only in the shell's output, not in the echoed
    // command line, which still shows the expression.
    session.write("echo before-$((6*7))\n".toByteArray())
    val terminal = openTerminal(fixture)
    waitUntil { "before-42" in terminal.page.output() }
    terminal.page.call("title", "vim notes.txt")
    // Idling the main looper runs any work the bridge call left queued before the title is
    // checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("vim notes.txt", terminal.toolbar.title)

    fixture.host.connections.filter { session in it.attached }.forEach { it.close() }
    // The host counts the closed connection as a viewer until the app's close reply reaches it.
    waitUntil { terminal.status == terminal.getString(R.string.reconnecting) && session.viewers == 0 }
    // Advances the main looper's clock by three seconds so a reconnect scheduled with a delay can
    // run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    waitUntil { session.viewers == 1 }

    session.write("exit 3\n".toByteArray())
    val exited = terminal.getString(R.string.terminal_exited, 3)
    waitUntil { terminal.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text)?.text == exited }
  }

  @Test
  fun aNewShellFromTheListsMenuIsCreatedAndAttached() {
    val terminal = openTerminal(fixture, newSession = RuntimeEnvironment.getApplication().getString(R.string.shell))
    // singleOrNull stays null until exactly one session exists, so this wait also checks that no
    // second session was created.
    waitUntil { fixture.host.sessions.values.singleOrNull()?.viewers == 1 }
    val session = fixture.host.sessions.values.single()
    assertEquals("shell", session.agent)
    waitUntil { terminal.toolbar.subtitle == session.sessionId }
  }

  @Test
  fun theComposerAndTheViewSizeReachTheSession() {
    val session = fixture.host.startSession("shell")
    val terminal = openTerminal(fixture).attached()
    // Plays the page reporting a new size, which the host must then hold as the session's columns
    // and rows.
    terminal.page.call("resize", 100, 30)
    waitUntil { session.cols == 100 && session.rows == 30 }
    terminal.type("echo typed-$((6*7))")
    // The second command goes through the keyboard's send action instead of the send button, so
    // both paths are covered.
    terminal.input.setText("stty size")
    terminal.input.onEditorAction(EditorInfo.IME_ACTION_SEND)
    // stty size prints rows then columns, hence "30 100".
    waitUntil { "typed-42" in terminal.page.output() && "30 100" in terminal.page.output() }
  }

  @Test
  fun keysSendTheirBytesAndModifiersAreOneShot() {
    fixture.host.startSession("shell")
    val terminal = openTerminal(fixture).attached()
    terminal.type("stty -icanon -isig -echo; echo re''ady; cat -vT")
    waitUntil { "ready\r\n" in terminal.page.output() }
    // Traced against the expected output: Esc and Tab give ^[^I, Ctrl then c gives ^C, and the
    // send ends the line; Alt then Home gives only Home's ^[[H, Alt then x gives ^[x; Up gives
    // ^[[A and the final c arrives plain, so Ctrl did not stay on.
    terminal.tap(R.id.keyEsc)
    terminal.tap(R.id.keyTab)
    terminal.tap(R.id.keyCtrl)
    terminal.type("c")
    terminal.tap(R.id.keyAlt)
    terminal.tap(R.id.keyHome)
    terminal.tap(R.id.keyAlt)
    terminal.type("x")
    terminal.tap(R.id.keyUp)
    terminal.type("c")
    // Ctrl maps one character; Alt prefixes one ESC and none to a key that starts with ESC.
    waitUntil { "^[^I^C\r\n^[[H^[x\r\n^[[Ac\r\n" in terminal.page.output() }
  }

  @Test
  fun pickedImagesUploadIntoTheSessionFolderAndJoinTheNextSend() {
    fixture.host.startSession("shell")
    val terminal = openTerminal(fixture).attached()
    val status = terminal.findViewById<TextView>(R.id.composerAttachmentStatus)
    val attached = terminal.getString(R.string.composer_attachments, 1)
    terminal.pickImage()
    waitUntil { status.text == attached }
    // Tapping the status drops the pending attachment, so after the second pick the status again
    // reads one attachment rather than two.
    status.performClick()
    assertEquals(View.GONE, status.visibility)

    val before = uploads()
    terminal.pickImage()
    waitUntil { status.text == attached && status.visibility == View.VISIBLE }
    // Comparing the folder before and after isolates the file the second pick uploaded; single
    // fails unless there is exactly one.
    val upload = (uploads() - before).single()
    terminal.type("wc -c")
    // The send adds the uploaded file's path to the typed command, so wc -c prints that file's
    // size followed by its path.
    waitUntil { "${upload.length()} ${upload.path}" in terminal.page.output() }
  }

  @Test
  fun copyTakesThePageSelectionAndPastePutsTextInTheComposerOrUploadsAnImage() {
    fixture.host.startSession("shell")
    val terminal = openTerminal(fixture).attached()
    terminal.menu(R.id.action_copy)
    // Copy only asks the page for its selection; the page's answer arrives through the copied
    // bridge call below.
    assertEquals("window.term.copySelection()", terminal.page.scripts.last())
    terminal.page.call("copied", "selected text")
    shadowOf(Looper.getMainLooper()).idle()
    val clipboard = terminal.getSystemService(ClipboardManager::class.java)
    assertEquals("selected text", clipboard.primaryClip!!.getItemAt(0).text)
    assertEquals(terminal.getString(R.string.copied), ShadowToast.getTextOfLatestToast())

    clipboard.setPrimaryClip(ClipData.newPlainText("text", "git status"))
    terminal.tap(R.id.keyPaste)
    assertEquals("git status", terminal.input.text.toString())

    // An image clip pasted from the menu is uploaded rather than put into the composer as text.
    clipboard.setPrimaryClip(ClipData(ClipDescription("image", arrayOf("image/png")), ClipData.Item(terminal.image())))
    terminal.menu(R.id.action_paste)
    waitUntil { uploads().size == 1 && terminal.findViewById<TextView>(R.id.composerAttachmentStatus).isShown }
  }

  @Test
  fun closingTheSessionKillsItAfterConfirmingAndCloses() {
    fixture.host.startSession("shell")
    val terminal = openTerminal(fixture).attached()
    terminal.menu(R.id.action_close_session)
    latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitUntil { fixture.host.sessions.isEmpty() }
    // Advances the looper clock 250 ms so a delayed finish has had time to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    assertTrue(terminal.isFinishing)
  }

  @Test
  fun reviewOpensOnceTheProbeFindsARepositoryAndTheBrainFromMenuAndOrb() {
    // An empty commit in the session folder gives the repository probe something to find; this
    // helper sets no identity, so the commit passes one with -c.
    git("init", "-q")
    git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "--allow-empty", "-m", "start")
    fixture.host.startSession("shell")
    val terminal = openTerminal(fixture)
    val review = terminal.toolbar.menu.findItem(R.id.action_review)
    waitUntil { review.isEnabled }
    terminal.menu(R.id.action_review)
    assertEquals(ReviewActivity::class.java.name, shadowOf(terminal).nextStartedActivity.component?.className)
    terminal.menu(R.id.action_global)
    assertEquals(BrainActivity::class.java.name, shadowOf(terminal).nextStartedActivity.component?.className)
    terminal.tap(R.id.voiceMiniOrb)
    assertEquals(BrainActivity::class.java.name, shadowOf(terminal).nextStartedActivity.component?.className)
  }

  @Test
  fun aHerdrSessionShowsItsMobileTextAndResyncsWhenThePageAsks() {
    val session = fixture.host.startSession("agent")
    SessionUiSettings.setOverride(RuntimeEnvironment.getApplication(), session.sessionId, SessionUi.TERMINAL)
    val terminal = openTerminal(fixture)
    waitUntil { session.viewers == 1 }
    session.write("hello mobile\n".toByteArray())
    waitUntil { "hello mobile\n" in terminal.page.mobileText() }
    assertTrue(terminal.page.scripts.any { it.startsWith("window.term.applyPatch(") })
    // Text for this presentation arrives as applySnapshot and applyPatch scripts rather than
    // writeBase64, so the raw output stays empty.
    assertEquals("", terminal.page.output())

    val snapshots = terminal.page.scripts.count { it.startsWith("window.term.applySnapshot(") }
    // A resync request from the page must be answered with exactly one more snapshot, and that
    // snapshot still holds the earlier text.
    terminal.page.call("resync", -1)
    waitUntil { terminal.page.scripts.count { it.startsWith("window.term.applySnapshot(") } == snapshots + 1 }
    assertTrue("hello mobile\n" in terminal.page.mobileText())

    // The view-mode item switches to the raw terminal output, where the same text then appears.
    terminal.menu(R.id.action_view_mode)
    waitUntil { "hello mobile" in terminal.page.output() }
  }

  @Test
  fun aMissingSessionOrARefusedSecretIsFinalAndNotRetried() {
    val context = RuntimeEnvironment.getApplication()
    // MainActivity is not opened here, so the fixture's intent is applied to the settings store
    // directly before the terminal screen is built.
    SettingsStore.applyDebugIntent(context, fixture.intent())
    val missing = Robolectric.buildActivity(TerminalActivity::class.java, TerminalActivity.attachIntent(context, "gone", "gone", false))
      .setup().get()
    missing.page.call("ready", 80, 24)
    waitUntil { missing.status == "No session gone" }
    waitUntil { fixture.host.connections.isEmpty() }
    missing.finish()

    SettingsStore.applyDebugIntent(context, fixture.intent().putExtra(SettingsStore.DEBUG_SECRET, "wrong"))
    val refused = openTerminalFor(context, fixture.host.startSession("shell").sessionId)
    waitUntil { refused.status.contains("Authentication failed") }
    // The looper clock is advanced past any retry delay, and the real sleep gives the host's own
    // threads time to register a retry if one were made.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    Thread.sleep(300)
    assertTrue(fixture.host.connections.isEmpty())
  }

  private fun openTerminalFor(context: android.content.Context, sessionId: String): TerminalActivity =
    Robolectric.buildActivity(TerminalActivity::class.java, TerminalActivity.attachIntent(context, sessionId, "shell", false))
      .setup().get().also { it.page.call("ready", 80, 24) }

  /**
   * listFiles returns null if root is not a readable directory, in which case !! fails the test.
   */
  private fun uploads(): Set<File> = root.listFiles { file -> file.name.startsWith("upload-") }!!.toSet()

  private fun git(vararg args: String) {
    // Unlike the review test's helper, output is not read and no identity is set; only the exit
    // status is checked.
    check(ProcessBuilder("git", *args).directory(root).start().waitFor() == 0)
  }

  private val TerminalActivity.toolbar: MaterialToolbar get() = findViewById(R.id.toolbar)
  private val TerminalActivity.input: EditText get() = findViewById(R.id.composerInput)
  private val TerminalActivity.status: String get() = findViewById<TextView>(R.id.terminalStatus).text.toString()

  /** Waits until the screen has shown its attach. */
  private fun TerminalActivity.attached() = apply { waitUntil { status == getString(R.string.terminal_attached) } }

  private fun TerminalActivity.tap(id: Int) = findViewById<View>(id).performClick()

  private fun TerminalActivity.menu(id: Int) = toolbar.menu.performIdentifierAction(id, 0)

  private fun TerminalActivity.type(text: String) {
    input.setText(text)
    tap(R.id.composerSend)
  }

  /** A small PNG in the app's cache, as a picker or the clipboard hands it over. */
  private fun TerminalActivity.image(): Uri {
    val file = File(cacheDir, "picked.png")
    file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
  }

  private fun TerminalActivity.pickImage() {
    tap(R.id.composerAttach)
    // Takes the picker request that the attach button started and answers it with the PNG's Uri as
    // a successful result.
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image()))
  }
}
