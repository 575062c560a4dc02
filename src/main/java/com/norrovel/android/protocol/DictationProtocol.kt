/*
 * Collects the message type names and field keys used by dictation transcription control messages,
 * such as workflow and model tier.
 */
package com.norrovel.android.protocol

object DictationProtocol {
  const val START = "brain_transcribe_start"
  const val CANCEL = "brain_transcribe_cancel"
  const val RESULT = "brain_transcribe_result"
  const val SILENT_CALL_CAPABILITY = "silentCall"
  const val CALL_WORKFLOW = "workflow"
  const val CALL_MODEL_TIER = "modelTier"
  const val FINISHED = "finished"
  const val HINTS = "hints"
}
