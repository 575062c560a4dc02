/*
 * Process-wide draft cache keyed by host and session in access order; past 64 entries, the least
 * recently used idle draft is evicted.
 */
package com.norrovel.android.chat

object AgentChatDrafts {
    private val drafts = LinkedHashMap<String, AgentChatDraft>(16, 0.75f, true)

    @Synchronized
    fun get(hostKey: String, sessionId: String): AgentChatDraft {
        val key = "$hostKey\u0000$sessionId"
        val draft = drafts.getOrPut(key) { AgentChatDraft() }
        if (drafts.size > 64) drafts.entries.firstOrNull { it.key != key && !it.value.pending }?.let { drafts.remove(it.key) }
        return draft
    }
}
