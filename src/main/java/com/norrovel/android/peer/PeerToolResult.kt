/*
 * Pairs a success flag with optional exit code, output, data and error.
 */
package com.norrovel.android.peer

data class PeerToolResult(
    val ok: Boolean,
    val exit: Int? = null,
    val stdout: String? = null,
    val stderr: String? = null,
    val data: Map<String, Any>? = null,
    val error: String? = null
)
