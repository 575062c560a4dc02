/*
 * Models navigator entries as either a directory or a file row, each with a nesting depth and a
 * key made from a kind prefix and the path.
 */
package com.norrovel.android.review

import com.norrovel.android.protocol.ReviewFileInfo

sealed interface ReviewNavigatorRow {
    val key: String
    val depth: Int

    data class Directory(
        val path: String,
        val name: String,
        override val depth: Int,
        val expanded: Boolean,
        val fileCount: Int,
    ) : ReviewNavigatorRow {
        /**
         * The prefix keeps a directory and a file with equal paths from sharing a key.
         */
        override val key: String = "directory:$path"
    }

    data class File(
        val file: ReviewFileInfo,
        val title: String,
        override val depth: Int,
        val selected: Boolean,
    ) : ReviewNavigatorRow {
        override val key: String = "file:${file.path}"
    }
}
