/*
 * Flattens a review snapshot into ordered display rows. Each file gives a header, an optional
 * binary notice, its hunk headers and lines, and an optional file truncation notice. Selecting a
 * path narrows the rows to that file and drops the snapshot truncation notice.
 */
package com.norrovel.android.review

import com.norrovel.android.protocol.ReviewLineInfo
import com.norrovel.android.protocol.ReviewSnapshotInfo

internal object ReviewPresentation {
    fun rows(
        snapshot: ReviewSnapshotInfo,
        selectedPath: String? = null,
    ): List<ReviewRow> {
        val files = if (selectedPath == null) {
            snapshot.files
        } else {
            // A path matching no file leaves nothing, so only the empty notice is returned.
            snapshot.files.filter { it.path == selectedPath }
        }
        if (files.isEmpty()) {
            // Only mode "files" picks the project-empty notice; any other mode string gets EMPTY.
            val kind = if (snapshot.mode == "files") {
                ReviewRow.Notice.Kind.PROJECT_EMPTY
            } else {
                ReviewRow.Notice.Kind.EMPTY
            }
            return listOf(ReviewRow.Notice(kind))
        }
        val rows = mutableListOf<ReviewRow>()
        files.forEach { file ->
            rows += ReviewRow.FileHeader(
                path = file.path,
                oldPath = file.oldPath,
                status = file.status,
                additions = file.additions,
                deletions = file.deletions,
            )
            if (file.binary) {
                rows += ReviewRow.Notice(ReviewRow.Notice.Kind.BINARY)
            }
            file.hunks.forEach { hunk ->
                if (hunk.header.isNotEmpty()) {
                    rows += ReviewRow.HunkHeader(hunk.header)
                }
                hunk.lines.forEach { line ->
                    rows += ReviewRow.Line(file.path, line)
                }
            }
            if (file.truncated) {
                rows += ReviewRow.Notice(ReviewRow.Notice.Kind.FILE_TRUNCATED)
            }
        }
        if (snapshot.truncated && selectedPath == null) {
            rows += ReviewRow.Notice(ReviewRow.Notice.Kind.SNAPSHOT_TRUNCATED)
        }
        return rows
    }

    /**
     * Prefers the new-side number, so a deleted line with oldLine 12 and no newLine shows "12";
     * when both are null the result is "".
     */
    fun lineNumber(line: ReviewLineInfo): String =
        line.newLine?.toString() ?: line.oldLine?.toString().orEmpty()
}
