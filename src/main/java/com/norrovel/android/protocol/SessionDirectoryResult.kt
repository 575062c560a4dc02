/*
 * Groups listing entries with request and session ids, paths, a truncation flag and an error.
 */
package com.norrovel.android.protocol

data class SessionDirectoryResult(
  val requestId: String,
  val sessionId: String,
  val path: String?,
  val rootPath: String?,
  val entries: List<SessionDirectoryEntry>,
  val truncated: Boolean,
  val error: String?
)
