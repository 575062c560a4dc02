/*
 * Builds a ReviewSnapshotInfo from a loosely typed map, checking each field's type and capping
 * list sizes and string lengths. fromMap passes each raw file entry to parseFile, which passes
 * hunks to parseHunk, which passes lines to parseLine. At each level, entries that fail to parse
 * are dropped instead of failing the whole snapshot. Only a bad mode, repository, repositoryPath
 * or branch makes fromMap return null.
 */
package com.norrovel.android.protocol

data class ReviewSnapshotInfo(
    val repository: String,
    val repositoryPath: String,
    val branch: String,
    val detached: Boolean,
    val mode: String,
    val baseBranch: String? = null,
    val dirty: Boolean,
    val canSwitchBranch: Boolean,
    val branches: List<String>,
    val files: List<ReviewFileInfo>,
    val changedFileCount: Int,
    val additions: Int,
    val deletions: Int,
    val truncated: Boolean,
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): ReviewSnapshotInfo? {
            // A missing mode, or one not in modes, rejects the whole snapshot.
            val mode = boundedString(map, "mode", 16)?.takeIf { it in modes } ?: return null
            // "files" mode lists whole file sets, the diff modes keep only a few files.
            val fileLimit = if (mode == "files") 20_000 else 80
            // take runs before mapNotNull, so the cap counts raw entries. With 80 entries of which
            // 5 are invalid, only 75 files remain, even if valid entries follow.
            val files = (map["files"] as? List<*>)?.take(fileLimit)
                ?.mapNotNull(::parseFile) ?: emptyList()
            return ReviewSnapshotInfo(
                repository = boundedString(map, "repository", 256) ?: return null,
                repositoryPath = boundedString(map, "repositoryPath", 2_048) ?: return null,
                branch = boundedString(map, "branch", 256) ?: return null,
                detached = map["detached"] as? Boolean ?: false,
                mode = mode,
                baseBranch = boundedString(map, "baseBranch", 256),
                dirty = map["dirty"] as? Boolean ?: false,
                canSwitchBranch = map["canSwitchBranch"] as? Boolean ?: false,
                branches = (map["branches"] as? List<*>)?.filterIsInstance<String>()?.take(100)
                    ?: emptyList(),
                files = files,
                changedFileCount = (map["changedFileCount"] as? Number)?.toInt()?.coerceAtLeast(0)
                    ?: files.size,
                additions = (map["additions"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0,
                deletions = (map["deletions"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0,
                truncated = map["truncated"] as? Boolean ?: false,
            )
        }

        /**
         * Returns null when raw is not a map, when status is not in statuses, or when path is
         * missing. oldPath stays optional.
         */
        internal fun parseFile(raw: Any?): ReviewFileInfo? {
            val map = raw as? Map<*, *> ?: return null
            val status = boundedString(map, "status", 16)?.takeIf { it in statuses } ?: return null
            val hunks = (map["hunks"] as? List<*>)?.take(800)?.mapNotNull(::parseHunk)
                ?: emptyList()
            return ReviewFileInfo(
                path = boundedString(map, "path", 1_024) ?: return null,
                oldPath = boundedString(map, "oldPath", 1_024),
                status = status,
                additions = (map["additions"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0,
                deletions = (map["deletions"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0,
                binary = map["binary"] as? Boolean ?: false,
                truncated = map["truncated"] as? Boolean ?: false,
                hunks = hunks,
            )
        }

        private fun parseHunk(raw: Any?): ReviewHunkInfo? {
            val map = raw as? Map<*, *> ?: return null
            // Up to 20,000 lines per hunk and 800 hunks per file allow up to 16,000,000 lines in
            // one file.
            val lines = (map["lines"] as? List<*>)?.take(20_000)?.mapNotNull(::parseLine)
                ?: emptyList()
            return ReviewHunkInfo(
                header = (map["header"] as? String)?.take(500) ?: return null,
                oldStart = (map["oldStart"] as? Number)?.toInt() ?: 0,
                oldLines = (map["oldLines"] as? Number)?.toInt() ?: 0,
                newStart = (map["newStart"] as? Number)?.toInt() ?: 0,
                newLines = (map["newLines"] as? Number)?.toInt() ?: 0,
                lines = lines,
            )
        }

        private fun parseLine(raw: Any?): ReviewLineInfo? {
            val map = raw as? Map<*, *> ?: return null
            // A line is kept only when kind is context, add or delete and text is a string.
            // oldLine and newLine stay null when missing or not numbers.
            val kind = boundedString(map, "kind", 16)?.takeIf { it in lineKinds } ?: return null
            return ReviewLineInfo(
                kind = kind,
                oldLine = (map["oldLine"] as? Number)?.toInt(),
                newLine = (map["newLine"] as? Number)?.toInt(),
                text = (map["text"] as? String)?.take(1_000) ?: return null,
            )
        }

        /**
         * These sets hold the only accepted values for mode, file status and line kind.
         */
        private val modes = setOf("working", "branch", "files")
        private val statuses = setOf(
            "added",
            "deleted",
            "modified",
            "renamed",
            "untracked",
            "unchanged",
        )
        private val lineKinds = setOf("context", "add", "delete")
    }
}
