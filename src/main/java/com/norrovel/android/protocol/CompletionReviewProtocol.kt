/*
 * Names the completion review message types and pulls an approval id out of a handoff item id.
 */
package com.norrovel.android.protocol

object CompletionReviewProtocol {
    const val ACTION = "brain_completion_action"
    const val RESULT = "brain_completion_result"

    fun approvalId(itemId: String): String? {
        val approvalId = itemId.removeSuffix(":handoff")
        // Returns the id without ":handoff" only if that suffix was present and the rest is
        // exactly "completion-" plus 32 lowercase hex digits, else null.
        return approvalId.takeIf {
            itemId.endsWith(":handoff") && Regex("completion-[a-f0-9]{32}").matches(it)
        }
    }
}
