/*
 * Holds one slice of a session file read: its bytes, starting offset, and whether it ends the
 * file.
 */
package com.norrovel.android.protocol

data class SessionFileChunk(
    val requestId: String,
    val sessionId: String,
    val name: String,
    val size: Long,
    val version: String,
    val offset: Long,
    val data: ByteArray,
    val eof: Boolean,
    val path: String? = null,
    val rootPath: String? = null
)
