/*
 * Checks two terminal rules under Robolectric, with TerminalPage as a shadow that records the
 * scripts the terminal view runs. The first test covers how ComposerPayload joins a typed draft
 * with uploaded paths. The second covers which mobile patches TerminalWebView applies and which
 * make it ask for a resync.
 */
package com.norrovel.android.terminal

import com.norrovel.android.ComposerPayload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TerminalPage::class])
class TerminalRulesTest {
  @Test
  fun composerPayloadTrimsTheTypedDraftAndAppendsUploadedPaths() {
    // The draft is trimmed and each path follows after one space; a blank draft leaves just the
    // paths, while buildVerbatim keeps the draft untouched.
    assertEquals("ls -l /w/a.png /w/b.jpg", ComposerPayload.build("  ls -l \n", listOf("/w/a.png", "/w/b.jpg")))
    assertEquals("/w/a.png", ComposerPayload.build("   ", listOf("/w/a.png")))
    assertEquals(" as typed ", ComposerPayload.buildVerbatim(" as typed ", emptyList()))
  }

  @Test
  fun aMobilePatchOnAnyOtherRevisionThanTheShownOneAsksForAResync() {
    val view = TerminalWebView(RuntimeEnvironment.getApplication())
    val resyncs = mutableListOf<Int>()
    view.listener = object : TerminalWebView.Listener {
      override fun onTerminalReady(cols: Int, rows: Int) = Unit
      override fun onTerminalResize(cols: Int, rows: Int) = Unit
      override fun onTerminalTitle(title: String) = Unit
      override fun onSelectionCopied() = Unit
      override fun onTerminalTouched() = Unit
      override fun onTranscriptResync(revision: Int) {
        resyncs += revision
      }
    }
    val page = TerminalPage.of(view)
    // Signals the page as ready at 80×24 before any snapshot or patch arrives.
    page.call("ready", 80, 24)

    view.applyMobilePatch(0, 1, "x".toByteArray())
    view.applyMobileSnapshot(3, "a\n".toByteArray())
    view.applyMobilePatch(2, 4, "x".toByteArray())
    view.applyMobilePatch(3, 4, "b".toByteArray())
    view.applyMobilePatch(3, 5, "x".toByteArray())

    // Traced: a patch before any snapshot asks with -1; once snapshot 3 is shown, base 2 asks for
    // 3; base 3 applies and moves to 4; base 3 is then stale and asks for 4.
    assertEquals(listOf(-1, 3, 4), resyncs)
    assertEquals(listOf("window.term.applySnapshot(3, 'YQo=')", "window.term.applyPatch(4, 'Yg==')"), page.scripts)
  }
}
