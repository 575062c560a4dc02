/*
 * Checks the rules behind the review screen without any UI: how a snapshot becomes an ordered list
 * of rows, how file paths become a navigator tree or a flat list, and how a path maps to a
 * highlighting language. The helpers fill every field the rules here do not read with fixed
 * values, so each test varies only paths, flags, hunks and mode.
 */
package com.norrovel.android.review

import com.norrovel.android.protocol.ReviewFileInfo
import com.norrovel.android.protocol.ReviewHunkInfo
import com.norrovel.android.protocol.ReviewLineInfo
import com.norrovel.android.protocol.ReviewSnapshotInfo
import com.norrovel.android.review.ReviewRow.Notice.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReviewRulesTest {
  private fun file(path: String, binary: Boolean = false, truncated: Boolean = false, hunks: List<ReviewHunkInfo> = emptyList()) =
    ReviewFileInfo(path, null, "modified", 1, 1, binary, truncated, hunks)

  /**
   * The snapshot's file count is files.size, and its added and removed totals are zero.
   */
  private fun snapshot(files: List<ReviewFileInfo>, mode: String = "working", truncated: Boolean = false) =
    ReviewSnapshotInfo("repo", "/repo", "main", false, mode, null, false, true, listOf("main"), files, files.size, 0, 0, truncated)

  @Test
  fun presentationListsFilesHunksLinesAndNotices() {
    val add = ReviewLineInfo("add", null, 2, "new")
    val context = ReviewLineInfo("context", 1, 1, "same")
    // The second hunk has an empty header and no lines, and the expected rows below contain
    // nothing for it.
    val hunks = listOf(ReviewHunkInfo("@@ -1 +1,2 @@", 1, 1, 1, 2, listOf(context, add)), ReviewHunkInfo("", 0, 0, 0, 0, emptyList()))
    val full = snapshot(listOf(file("a.kt", truncated = true, hunks = hunks), file("b.png", binary = true)), truncated = true)
    // Within a file the rows run header, then each hunk header followed by its lines, then the
    // file's truncation notice; a binary file gets its notice right after its header, and the
    // snapshot's truncation notice comes last.
    assertEquals(
      listOf(
        ReviewRow.FileHeader("a.kt", null, "modified", 1, 1),
        ReviewRow.HunkHeader("@@ -1 +1,2 @@"),
        ReviewRow.Line("a.kt", context),
        ReviewRow.Line("a.kt", add),
        ReviewRow.Notice(Kind.FILE_TRUNCATED),
        ReviewRow.FileHeader("b.png", null, "modified", 1, 1),
        ReviewRow.Notice(Kind.BINARY),
        ReviewRow.Notice(Kind.SNAPSHOT_TRUNCATED),
      ),
      ReviewPresentation.rows(full),
    )
    // One selected file: no snapshot-level notice; a path the snapshot lacks leaves the empty notice.
    assertEquals(listOf(ReviewRow.FileHeader("b.png", null, "modified", 1, 1), ReviewRow.Notice(Kind.BINARY)), ReviewPresentation.rows(full, "b.png"))
    assertEquals(listOf(ReviewRow.Notice(Kind.EMPTY)), ReviewPresentation.rows(full, "gone.kt"))
    assertEquals(listOf(ReviewRow.Notice(Kind.PROJECT_EMPTY)), ReviewPresentation.rows(snapshot(emptyList(), "files")))
    // The number shown is the new one when present ("2" for the added line), otherwise the old one
    // ("7" for a delete), otherwise empty.
    assertEquals("2", ReviewPresentation.lineNumber(add))
    assertEquals("7", ReviewPresentation.lineNumber(ReviewLineInfo("delete", 7, null, "x")))
    assertEquals("", ReviewPresentation.lineNumber(ReviewLineInfo("context", null, null, "x")))
  }

  @Test
  fun navigatorTreeCompressesFoldsAndCountsDirectories() {
    val files = listOf("src/main/kotlin/B.kt", "src/main/kotlin/A.kt", "src/test/T.kt", "README.md").map { file(it) }
    fun describe(rows: List<ReviewNavigatorRow>) = rows.map { row ->
      when (row) {
        is ReviewNavigatorRow.Directory -> "${row.depth} ${if (row.expanded) "v" else ">"} ${row.name} ${row.path} ${row.fileCount}"
        is ReviewNavigatorRow.File -> "${row.depth} ${row.title}${if (row.selected) " *" else ""}"
      }
    }
    // src keeps its own row because it holds both main and test, while main holds only kotlin and
    // is merged into "main/kotlin"; directories come before README.md at depth 0, A.kt comes
    // before B.kt, and each count covers every file beneath.
    assertEquals(
      listOf("0 v src src 3", "1 v main/kotlin src/main/kotlin 2", "2 A.kt *", "2 B.kt", "1 v test src/test 1", "2 T.kt", "0 README.md"),
      describe(ReviewNavigatorPresentation.rows(files, ReviewNavigatorMode.TREE, selectedPath = "src/main/kotlin/A.kt")),
    )
    // The set names the folded directories: both show ">" and lose their children, while src stays
    // open.
    assertEquals(
      listOf("0 v src src 3", "1 > main/kotlin src/main/kotlin 2", "1 > test src/test 1", "0 README.md"),
      describe(ReviewNavigatorPresentation.rows(files, ReviewNavigatorMode.TREE, setOf("src/main/kotlin", "src/test"))),
    )
    assertEquals(
      listOf("0 README.md", "0 src/main/kotlin/A.kt", "0 src/main/kotlin/B.kt", "0 src/test/T.kt"),
      describe(ReviewNavigatorPresentation.rows(files, ReviewNavigatorMode.FLAT)),
    )
  }

  @Test
  fun languageChecksExactNamesBeforeExtensions() {
    // build.gradle.kts is decided by its full name rather than its kts extension, and Main.KT
    // shows that an extension matches regardless of case.
    assertEquals("groovy", ReviewLanguage.forPath("app/build.gradle.kts"))
    assertEquals("makefile", ReviewLanguage.forPath("docker/Dockerfile"))
    assertEquals("git", ReviewLanguage.forPath(".gitignore"))
    assertEquals("kotlin", ReviewLanguage.forPath("src/Main.KT"))
    assertEquals("javascript", ReviewLanguage.forPath("web/app.tsx"))
    assertNull(ReviewLanguage.forPath("LICENSE"))
    assertNull(ReviewLanguage.forPath("notes.txt"))
  }
}
