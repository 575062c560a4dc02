/*
 * Drives the review screen end to end against a real git repository and the stub host: it opens a
 * shell session's terminal, takes its review action, then checks the navigator, a file's diff, the
 * diff modes and branch switching against what git reports. Each test instance builds its own
 * temporary repository with one commit on main and a feature branch at that commit, and the
 * fixture's host is rooted there. Lists are read only after layout settles, and checks wait
 * because rows are produced off the main thread.
 */
package com.norrovel.android.review

import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.norrovel.android.R
import com.norrovel.android.terminal.TerminalPage
import com.norrovel.android.terminal.openTerminal
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.latestAlertDialog
import com.norrovel.android.testing.tapDialogItem
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubhost.HostSettings
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TerminalPage::class])
class ReviewScreenTest {
  /**
   * JUnit creates a new instance for each test, so each test gets a fresh repository; feature
   * points at the first commit, which branch mode later compares against.
   */
  private val repo = Files.createTempDirectory("review").toFile().apply {
    git("init", "-q", "-b", "main")
    File(this, "README.md").writeText("# Demo\n")
    File(this, "src/app").mkdirs()
    File(this, "src/app/Main.kt").writeText("fun main() {\n}\n")
    git("add", ".")
    git("commit", "-q", "-m", "first")
    git("branch", "feature")
  }

  @get:Rule val fixture = HostFixture(HostSettings(root = repo))

  @Test
  fun showsTheSessionsChangesFromTheTerminal() {
    // One line added to Main.kt plus a new one-line untracked notes.txt gives the subtitle's 2
    // files and +2 −0.
    File(repo, "src/app/Main.kt").writeText("fun main() {\n  println(\"hi\")\n}\n")
    File(repo, "notes.txt").writeText("todo\n")
    val review = openReview()
    val toolbar = review.findViewById<MaterialToolbar>(R.id.toolbar)
    val navigator = review.findViewById<RecyclerView>(R.id.navigatorList)
    waitUntil { navigator.adapter!!.itemCount == 3 }
    assertEquals(repo.name, toolbar.title)
    assertEquals("main · 2 files · +2 −0", toolbar.subtitle)
    // src holds only app, so the two appear as one "src/app" row.
    assertEquals(listOf("src/app", "Main.kt", "notes.txt"), texts(navigator, R.id.navigatorTitle))

    // Folding the directory hides its file; the flat view lists full paths.
    // The navigator's rows are diffed off the main thread, so each change is waited for.
    click(navigator, 0)
    waitUntil { texts(navigator, R.id.navigatorTitle) == listOf("src/app", "notes.txt") }
    click(navigator, 0)
    waitUntil { texts(navigator, R.id.navigatorTitle).size == 3 }
    toolbar.menu.performIdentifierAction(R.id.action_review_layout, 0)
    // Flat mode lists full paths, so position 1 clicked below is src/app/Main.kt.
    waitUntil { texts(navigator, R.id.navigatorTitle) == listOf("notes.txt", "src/app/Main.kt") }

    // A file shows its hunk, its added line highlighted as Kotlin; back returns to the list.
    click(navigator, 1)
    val list = review.findViewById<RecyclerView>(R.id.reviewList)
    waitUntil { list.isShown && "  println(\"hi\")" in texts(list, R.id.lineText) }
    assertEquals("Main.kt", toolbar.title)
    val added = views(list, R.id.lineText).first { it.text.toString() == "  println(\"hi\")" }
    // A ForegroundColorSpan on the added line's text is the sign that syntax highlighting was
    // applied.
    assertTrue((added.text as Spanned).getSpans(0, added.text.length, ForegroundColorSpan::class.java).isNotEmpty())
    review.onBackPressedDispatcher.onBackPressed()
    assertTrue(navigator.isShown)

    // Refresh picks up a new change; files mode lists the tracked files; branch mode compares.
    File(repo, "README.md").appendText("more\n")
    toolbar.menu.performIdentifierAction(R.id.action_review_refresh, 0)
    waitUntil { "README.md" in texts(navigator, R.id.navigatorTitle) }
    review.findViewById<View>(R.id.reviewModeFiles).performClick()
    // Files mode counts the two committed files, README.md and Main.kt, not the untracked
    // notes.txt, and shows no line totals.
    waitUntil { toolbar.subtitle == "main · 2 files" }
    review.findViewById<View>(R.id.reviewModeBranch).performClick()
    // Against feature, README.md, Main.kt and notes.txt each have one added line, giving 3 files
    // and +3.
    waitUntil { toolbar.subtitle == "main · 3 files · +3 −0" }
    assertTrue(review.findViewById<View>(R.id.compareBranchLayout).isShown)
    assertEquals("feature", review.findViewById<TextView>(R.id.compareBranch).text.toString())
  }

  @Test
  fun switchesBranchWhenTheTreeIsClean() {
    // An untracked file is enough for the switch action to refuse with the dirty-tree message.
    File(repo, "notes.txt").writeText("todo\n")
    val review = openReview()
    val toolbar = review.findViewById<MaterialToolbar>(R.id.toolbar)
    waitUntil { toolbar.subtitle?.startsWith("main ·") == true }
    toolbar.menu.performIdentifierAction(R.id.action_review_switch_branch, 0)
    val message = latestAlertDialog().findViewById<TextView>(android.R.id.message)!!
    assertEquals(review.getString(R.string.review_switch_dirty), message.text.toString())
    latestAlertDialog().dismiss()

    File(repo, "notes.txt").delete()
    repo.git("branch", "gone")
    toolbar.menu.performIdentifierAction(R.id.action_review_refresh, 0)
    // With a clean tree the subtitle shows the branch alone, with no file count.
    waitUntil { toolbar.subtitle == "main" }
    // A branch deleted meanwhile fails with git's error.
    toolbar.menu.performIdentifierAction(R.id.action_review_switch_branch, 0)
    tapDialogItem("gone")
    // Deleting the branch after it was picked but before confirming makes the switch fail, and
    // git's error, which names the branch, is shown in the status view.
    repo.git("branch", "-D", "gone")
    latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    val status = review.findViewById<TextView>(R.id.reviewStatus)
    waitUntil { status.isShown && "gone" in status.text }

    toolbar.menu.performIdentifierAction(R.id.action_review_switch_branch, 0)
    tapDialogItem("feature")
    latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitUntil { toolbar.subtitle == "feature" }
    assertEquals("Switched to feature", ShadowToast.getTextOfLatestToast())
    // Checked in the repository itself, not only on screen.
    assertEquals("feature", repo.git("branch", "--show-current").trim())
  }

  /** Opens the terminal of a shell session in the repository from the session list, then taps its review action. */
  private fun openReview(): ReviewActivity {
    fixture.host.startSession("shell")
    val terminal = openTerminal(fixture)
    val menu = terminal.findViewById<MaterialToolbar>(R.id.toolbar).menu
    // The test name of the terminal tests ties this action to the repository probe, so it is
    // waited for before it is used.
    waitUntil { menu.findItem(R.id.action_review).isEnabled }
    menu.performIdentifierAction(R.id.action_review, 0)
    // The review activity is built from the intent the terminal started, since Robolectric records
    // that start rather than launching it.
    return Robolectric.buildActivity(ReviewActivity::class.java, shadowOf(terminal).nextStartedActivity).setup().get()
  }

  /** The views with this id in the list's laid-out rows, in order. */
  private fun views(list: RecyclerView, id: Int): List<TextView> {
    // A settled layout makes the children reflect the adapter's latest rows; only rows that are
    // laid out are read.
    waitUntil { !list.isLayoutRequested }
    return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id) }
  }

  private fun texts(list: RecyclerView, id: Int) = views(list, id).map { it.text.toString() }

  private fun click(list: RecyclerView, position: Int) {
    waitUntil { !list.isLayoutRequested }
    // The !! fails the test if that position has no laid-out view holder.
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
  }
}

/** Runs git in this directory and returns its output; a failure fails the test. */
private fun File.git(vararg args: String): String {
  // Passing a name and email with -c lets commits run with no git identity configured; stderr is
  // merged into the output so a failure message carries git's own error.
  val process = ProcessBuilder(listOf("git", "-c", "user.name=Test", "-c", "user.email=test@example.com") + args)
    .directory(this).redirectErrorStream(true).start()
  val output = process.inputStream.bufferedReader().readText()
  check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $output" }
  return output
}
