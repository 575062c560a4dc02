/*
 * Checks ArtifactTarget. Its image and markdown kinds come from the extension, without regard to
 * case and ignoring any query or fragment; parse turns a link into a target, or returns null for a
 * link it refuses.
 */
package com.norrovel.android.content

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ArtifactTargetTest {
  @Test
  fun kindsComeFromTheExtensionWithoutQueryOrFragment() {
    // The upper-case PNG still counts as an image once ?x=1 is removed.
    assertTrue(ArtifactTarget("shots/a.PNG?x=1", false).image)
    assertTrue(ArtifactTarget("https://h/docs/Guide.md#top", true).markdown)
    val text = ArtifactTarget("notes.txt", false)
    assertFalse(text.image || text.markdown)
    // A name with no extension is neither kind.
    assertFalse(ArtifactTarget("Makefile", false).markdown)
  }

  @Test
  fun parseKeepsHttpLinksAndHostPathsAndRefusesTheRest() {
    // parse trims the surrounding spaces, percent-encodes the inner space and marks the target
    // remote.
    assertEquals(ArtifactTarget("https://h.example/a%20b.md", true), ArtifactTarget.parse(" https://h.example/a b.md "))
    // Refused: other schemes, user info, a missing host, scheme-relative links, a bare fragment,
    // control characters, backslashes and the empty string.
    listOf("ftp://h/x", "https://user@h/x", "https:///x", "//h/x", "#top", "a\u0001b", "a\\b", "").forEach {
      assertNull(it, ArtifactTarget.parse(it))
    }
    // Host paths lose a :line[:column] suffix and resolve against the base's folder.
    assertEquals(ArtifactTarget("src/Main.kt", false), ArtifactTarget.parse("src/Main.kt:12:3"))
    assertEquals(ArtifactTarget("docs/img/a.png", false), ArtifactTarget.parse("img/a.png", "docs/guide.md"))
    // A base with no folder leaves the path unchanged, and an absolute path ignores the base.
    assertEquals(ArtifactTarget("img/a.png", false), ArtifactTarget.parse("img/a.png", "guide.md"))
    assertEquals(ArtifactTarget("/etc/a.png", false), ArtifactTarget.parse("/etc/a.png", "docs/guide.md"))
    // Against an https base the link becomes remote, and the resolved URL is checked again.
    assertEquals(ArtifactTarget("https://h.example/docs/img/a.png", true), ArtifactTarget.parse("img/a.png", "https://h.example/docs/g.md"))
  }
}
