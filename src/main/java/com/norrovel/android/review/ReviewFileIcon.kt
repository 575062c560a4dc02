/*
 * Maps a path to a drawable resource id for the review navigator, looking only at the lowercased
 * last path segment. Directories get a source, open or closed folder icon, and files are matched
 * by exact name first and then by the text after the last dot.
 */
package com.norrovel.android.review

import com.norrovel.android.R

object ReviewFileIcon {
  private val SOURCE_DIRECTORIES = setOf("src", "source", "sources")

  /**
   * A directory whose name is in the source set keeps the source icon whether or not it is
   * expanded, so "app/Src" gives ic_folder_source.
   */
  fun directory(path: String, expanded: Boolean): Int {
    val name = path.substringAfterLast('/').lowercase()
    return when {
      name in SOURCE_DIRECTORIES -> R.drawable.ic_folder_source
      expanded -> R.drawable.ic_folder_open
      else -> R.drawable.ic_folder
    }
  }

  fun file(path: String): Int {
    val name = path.substringAfterLast('/').lowercase()
    // Exact names are checked before extensions, so "build.gradle.kts" gets the Gradle icon rather
    // than the Kotlin one. A name with no dot yields an empty extension, which falls to the
    // default icon.
    return when (name) {
      "build.gradle.kts", "build.gradle", "settings.gradle", "settings.gradle.kts" ->
        R.drawable.ic_file_gradle
      ".gitignore", ".gitmodules", ".gitattributes" -> R.drawable.ic_file_git
      else -> when (name.substringAfterLast('.', "")) {
        "kt", "kts" -> R.drawable.ic_file_kotlin
        "java" -> R.drawable.ic_file_java
        "xml", "html", "htm", "svg" -> R.drawable.ic_file_xml
        "json", "jsonc" -> R.drawable.ic_file_json
        "ts", "tsx" -> R.drawable.ic_file_typescript
        "md", "mdx" -> R.drawable.ic_file_markdown
        "sh", "bash", "zsh", "fish" -> R.drawable.ic_file_shell
        else -> R.drawable.ic_file_default
      }
    }
  }
}
