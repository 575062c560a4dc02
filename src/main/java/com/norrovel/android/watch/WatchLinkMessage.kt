/*
 * Holds one reassembled message: its type, its sequence number and its full payload.
 */
package com.norrovel.android.watch

data class WatchLinkMessage(val type: Int, val sequence: Int, val payload: ByteArray)
