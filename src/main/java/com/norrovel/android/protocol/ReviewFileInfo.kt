/*
 * Holds a review diff as file, hunk and line values. parseReviewFile delegates to
 * ReviewSnapshotInfo.parseFile, so a single entry parses exactly as one inside a snapshot would.
 */
package com.norrovel.android.protocol

data class ReviewFileInfo(
    val path: String,
    val oldPath: String?,
    val status: String,
    val additions: Int,
    val deletions: Int,
    val binary: Boolean,
    val truncated: Boolean,
    val hunks: List<ReviewHunkInfo>,
)

data class ReviewHunkInfo(
    val header: String,
    val oldStart: Int,
    val oldLines: Int,
    val newStart: Int,
    val newLines: Int,
    val lines: List<ReviewLineInfo>,
)

data class ReviewLineInfo(
    val kind: String,
    val oldLine: Int?,
    val newLine: Int?,
    val text: String,
)

/** Parses one file entry the same way a review snapshot does. */
fun parseReviewFile(raw: Any?): ReviewFileInfo? = ReviewSnapshotInfo.parseFile(raw)
