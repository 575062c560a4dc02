/*
 * Tracks one composer's text and the delivery state of its last submitted prompt. begin moves the
 * text into the submission and binds a request id and view generation, and receipt applies status
 * updates only for that pair. disconnected turns an in-flight request uncertain. A failed send
 * puts the prompt back into an empty composer, and a later observed receipt clears it if it is
 * still unedited.
 */
package com.norrovel.android.chat

class AgentChatDraft {
    private var submitted = ""
    /**
     * True only while the text is one put back after a failure; any edit through text clears it.
     */
    private var restored = false
    var text = ""
        set(value) {
            field = value
            restored = false
        }
    var state: String? = null
        private set
    var error: String? = null
        private set
    var requestId: String? = null
        private set
    var messageId: String? = null
        private set
    var generation = -1
        private set

    val pending: Boolean
        get() = state == "accepted" || state == "delivered"
    val retryable: Boolean
        get() = state == "failed"

    fun begin(id: String, viewGeneration: Int): String {
        check(!pending)
        submitted = text
        requestId = id
        generation = viewGeneration
        state = "accepted"
        error = null
        messageId = null
        text = ""
        return submitted
    }

    fun submittedText(): String = submitted

    fun receipt(id: String, viewGeneration: Int, next: String, detail: String?, observedMessageId: String? = null): Boolean {
        if (id != requestId || viewGeneration != generation || state == "observed") return false
        if (next !in setOf("accepted", "delivered", "observed", "uncertain", "failed")) return false
        // After uncertain or failed, accepted and delivered are refused: for example, failed then
        // delivered returns false.
        if (!pending && next in setOf("accepted", "delivered")) return false
        if (state == "delivered" && next == "accepted") return false
        state = next
        error = detail
        if (observedMessageId != null) messageId = observedMessageId
        if (next == "observed") {
            if (restored && text == submitted) text = ""
            restored = false
        } else if (next == "failed" && text.isEmpty()) {
            text = submitted
            restored = true
        }
        return true
    }

    fun disconnected(detail: String) {
        if (pending) receipt(requestId!!, generation, "uncertain", detail)
    }
}
