/*
 * Counters for discarding stale chat events: accepts passes only when connection, generation and
 * conversation id all match the current values.
 */
package com.norrovel.android.chat

class AgentChatEpoch {
    var connection = 0
        private set
    var generation = 0
        private set

    fun nextConnection(): Int {
        // A new connection also advances generation, voiding older subscriptions.
        generation += 1
        connection += 1
        return connection
    }

    fun nextSubscription(): Int {
        generation += 1
        return generation
    }

    fun accepts(connection: Int, conversationId: String?, expectedId: String, generation: Int?): Boolean {
        return connection == this.connection &&
            conversationId == expectedId &&
            generation != null &&
            generation == this.generation
    }
}
