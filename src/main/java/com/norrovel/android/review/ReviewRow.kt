/*
 * Defines the rows the review list renders: file headers with change counts, hunk header text,
 * lines tagged with their file path, and notices of several kinds.
 */
package com.norrovel.android.review

import com.norrovel.android.protocol.ReviewLineInfo

internal sealed interface ReviewRow {
    data class FileHeader(
        val path: String,
        val oldPath: String?,
        val status: String,
        val additions: Int,
        val deletions: Int,
    ) : ReviewRow

    data class HunkHeader(
        val text: String,
    ) : ReviewRow

    data class Line(
        val path: String,
        val line: ReviewLineInfo,
    ) : ReviewRow

    data class Notice(
        val kind: Kind,
    ) : ReviewRow {
        /**
         * SNAPSHOT_TRUNCATED is only produced when no single path is selected.
         */
        enum class Kind { EMPTY, PROJECT_EMPTY, BINARY, FILE_TRUNCATED, SNAPSHOT_TRUNCATED }
    }
}
