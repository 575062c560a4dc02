/*
 * Turns a list of changed files into the ordered rows that the navigator adapter shows. Flat mode
 * sorts files by path at depth zero. Tree mode derives every ancestor directory from the paths and
 * counts the files beneath each one. It then walks the hierarchy depth-first, writing each
 * directory row before that directory's contents and listing files after subdirectories.
 * Directories in the collapsed set keep their own row but hide everything below it. File rows
 * whose path equals selectedPath are marked selected.
 */
package com.norrovel.android.review

import com.norrovel.android.protocol.ReviewFileInfo

object ReviewNavigatorPresentation {
  fun rows(
    files: List<ReviewFileInfo>,
    mode: ReviewNavigatorMode,
    collapsedDirectories: Set<String> = emptySet(),
    selectedPath: String? = null,
  ): List<ReviewNavigatorRow> = when (mode) {
    ReviewNavigatorMode.FLAT -> files.sortedBy { it.path }.map { file ->
      ReviewNavigatorRow.File(file, file.path, depth = 0, selected = file.path == selectedPath)
    }

    ReviewNavigatorMode.TREE -> treeRows(files, collapsedDirectories, selectedPath)
  }

  private fun treeRows(
    files: List<ReviewFileInfo>,
    collapsedDirectories: Set<String>,
    selectedPath: String?,
  ): List<ReviewNavigatorRow> {
    // A sorted set, so sibling directories come out in path order after grouping.
    val directories = sortedSetOf<String>()
    val directoryFileCounts = mutableMapOf<String, Int>()
    files.forEach { file ->
      val parts = file.path.split('/').filter { it.isNotBlank() }
      // Each proper prefix of a path is an ancestor directory. For example, "a/b/c.kt" adds "a"
      // and "a/b" and counts one file for each, so counts include files in nested subdirectories.
      for (index in 1 until parts.size) {
        val directory = parts.take(index).joinToString("/")
        directories += directory
        directoryFileCounts[directory] = (directoryFileCounts[directory] ?: 0) + 1
      }
    }

    // Keyed by parent path, with "" as the key for top-level entries. groupBy keeps the sorted
    // order within each group.
    val directoryChildren = directories
      .groupBy { it.parentDirectory() }
      .mapValues { it.value.toMutableList() }
    val fileChildren = files
      .groupBy { it.path.parentDirectory() }
      .mapValues { it.value.toMutableList() }
    val rows = mutableListOf<ReviewNavigatorRow>()
    // Emits the rows under parent: each subdirectory row followed by its contents when expanded,
    // then parent's own files sorted by path.
    fun append(parent: String, depth: Int) {
      for (directory in directoryChildren[parent].orEmpty()) {
        // For example, if "a" holds only "a/b" and "a/b" holds files, a single row with path "a/b"
        // and name "a/b" is emitted.
        var compressedPath = directory
        val names = mutableListOf(directory.substringAfterLast('/'))
        // Merge chains of directories that hold no files and exactly one subdirectory into one row.
        while (fileChildren[compressedPath].isNullOrEmpty()) {
          val children = directoryChildren[compressedPath].orEmpty()
          if (children.size != 1) break
          compressedPath = children.single()
          names += compressedPath.substringAfterLast('/')
        }
        // Collapse state and file count are looked up by the compressed path, which is the path
        // this row reports, so a merged row is keyed by its deepest directory.
        val expanded = compressedPath !in collapsedDirectories
        rows += ReviewNavigatorRow.Directory(
          path = compressedPath,
          name = names.joinToString("/"),
          depth = depth,
          expanded = expanded,
          fileCount = directoryFileCounts[compressedPath] ?: 0,
        )
        if (expanded) append(compressedPath, depth + 1)
      }
      fileChildren[parent].orEmpty().sortedBy { it.path }.forEach { file ->
        rows += ReviewNavigatorRow.File(
          file = file,
          title = file.path.substringAfterLast('/'),
          depth = depth,
          selected = file.path == selectedPath,
        )
      }
    }
    // The root is the empty path, which matches what parentDirectory returns for top-level
    // entries.
    append("", 0)
    return rows
  }

  /**
   * Returns "" when there is no slash, so top-level files and directories share the root key.
   */
  private fun String.parentDirectory() = substringBeforeLast('/', missingDelimiterValue = "")
}
