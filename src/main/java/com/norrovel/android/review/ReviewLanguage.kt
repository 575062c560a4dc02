/*
 * Picks a syntax language name for a path from its lowercased last segment, or returns null when
 * neither a known name nor a known extension matches.
 */
package com.norrovel.android.review

object ReviewLanguage {
  fun forPath(path: String): String? {
    val name = path.substringAfterLast('/').lowercase()
    return when {
      // Name rules run before the extension lookup, so "Dockerfile" maps to "makefile" and
      // "build.gradle.kts" maps to "groovy" rather than "kotlin". TypeScript extensions share
      // "javascript".
      name == "dockerfile" || name == "makefile" || name.endsWith(".mk") -> "makefile"
      name == ".gitignore" || name == ".gitattributes" || name == ".gitmodules" -> "git"
      name.endsWith(".gradle") || name.endsWith(".gradle.kts") -> "groovy"
      else -> when (name.substringAfterLast('.', "")) {
        "kt", "kts" -> "kotlin"
        "java" -> "java"
        "scala" -> "scala"
        "groovy" -> "groovy"
        "js", "mjs", "cjs", "jsx", "ts", "tsx" -> "javascript"
        "swift" -> "swift"
        "dart" -> "dart"
        "sql" -> "sql"
        "c", "h" -> "c"
        "cc", "cpp", "cxx", "hpp" -> "cpp"
        "cs" -> "csharp"
        "go" -> "go"
        "py" -> "python"
        "css", "scss" -> "css"
        "html", "htm", "xml", "svg" -> "markup"
        "json", "jsonc" -> "json"
        "yaml", "yml" -> "yaml"
        "md", "mdx" -> "markdown"
        else -> null
      }
    }
  }
}
