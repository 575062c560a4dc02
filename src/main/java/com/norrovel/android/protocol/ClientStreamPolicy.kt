/*
 * String constants naming a client stream policy request and its matching result.
 */
package com.norrovel.android.protocol

object ClientStreamPolicy {
    const val REQUEST = "client_stream_policy"
    const val RESULT = "client_stream_policy_result"
}
