/*
 * Shared string identifiers for cancel, cancel-result and text-result messages.
 */
package com.norrovel.android.protocol

object BrainSilentProtocol {
    const val CANCEL = "brain_cancel"
    const val CANCEL_RESULT = "brain_cancel_result"
    const val TEXT_RESULT = "brain_text_result"
}
