/*
 * Names one listed item and flags whether it is a directory.
 */
package com.norrovel.android.protocol

data class SessionDirectoryEntry(
  val name: String,
  val directory: Boolean
)
