/*
 * Compares each session list with the statuses saved by the previous call and returns herdr
 * sessions that went from working to done. The first call after creation or reset only records a
 * baseline.
 */
package com.norrovel.android.notifications

import com.norrovel.android.protocol.SessionInfo

class AgentCompletionTracker {
    private var initialized = false
    private var previous = emptyMap<String, String?>()

    fun update(sessions: List<SessionInfo>): List<SessionInfo> {
        val completed = if (!initialized) {
            emptyList()
        } else {
            // A session missing from the previous call has a null status, which never equals
            // working, so it is not reported.
            sessions.filter { session ->
                session.isHerdr &&
                    session.status.equals("done", ignoreCase = true) &&
                    previous[session.sessionId].equals("working", ignoreCase = true)
            }
        }
        previous = sessions.associate { it.sessionId to it.status }
        initialized = true
        return completed
    }

    fun reset() {
        initialized = false
        previous = emptyMap()
    }
}
