/*
 * Describes one repository's review state and builds it from an untyped map, limiting the sizes of
 * lists and strings and using defaults for missing numbers and flags.
 */
package com.norrovel.android.protocol

data class ReviewRepositoryInfo(
  val repository: String,
  val repositoryPath: String,
  val branch: String,
  val detached: Boolean,
  val current: Boolean,
  val files: List<ReviewFileInfo>,
  val changedFileCount: Int,
  val additions: Int,
  val deletions: Int,
  val truncated: Boolean,
  val touched: List<String>,
  val touchedTruncated: Boolean,
  val error: String? = null
) {
  companion object {
    /**
     * Returns null only when repository, repositoryPath or branch is absent or not accepted by
     * boundedString; every other field falls back to a default, so a partial map still produces a
     * result.
     */
    fun fromMap(map: Map<String, Any?>): ReviewRepositoryInfo? {
      // Only the first 200 items are parsed, and any item that parseReviewFile rejects is dropped,
      // so files can hold fewer than 200.
      val files = (map["files"] as? List<*>)
        ?.take(200)
        ?.mapNotNull { parseReviewFile(it) }
        .orEmpty()
      val additions = (map["additions"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0
      val deletions = (map["deletions"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 0
      return ReviewRepositoryInfo(
        repository = boundedString(map, "repository", 256) ?: return null,
        repositoryPath = boundedString(map, "repositoryPath", 2048) ?: return null,
        branch = boundedString(map, "branch", 256) ?: return null,
        detached = map["detached"] as? Boolean ?: false,
        current = map["current"] as? Boolean ?: false,
        files = files,
        changedFileCount = (map["changedFileCount"] as? Number)?.toInt()?.coerceAtLeast(0) ?: files.size,
        additions = additions,
        deletions = deletions,
        truncated = map["truncated"] as? Boolean ?: false,
        touched = (map["touched"] as? List<*>)
          ?.filterIsInstance<String>()
          ?.filter { it.isNotBlank() && it.length <= 1024 }
          ?.take(500)
          .orEmpty(),
        touchedTruncated = map["touchedTruncated"] as? Boolean ?: false,
        error = boundedString(map, "error", 1000)
      )
    }
  }
}
