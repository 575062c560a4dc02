/*
 * Holds the type strings for agent chat messages. LIST, KEY and EARLIER each have a matching
 * _RESULT name, while SNAPSHOT, APPEND and DELIVERY have no request counterpart here.
 */
package com.norrovel.android.protocol

object AgentChatProtocol {
    const val SUBSCRIBE = "agent_chat_subscribe"
    const val UNSUBSCRIBE = "agent_chat_unsubscribe"
    const val LIST = "agent_chat_list"
    const val SEND = "agent_chat_send"
    const val KEY = "agent_chat_key"
    const val EARLIER = "agent_chat_earlier"
    const val LIST_RESULT = "agent_chat_list_result"
    const val SNAPSHOT = "agent_chat_snapshot"
    const val APPEND = "agent_chat_append"
    const val KEY_RESULT = "agent_chat_key_result"
    const val EARLIER_RESULT = "agent_chat_earlier_result"
    const val DELIVERY = "agent_chat_delivery"

    /**
     * Unlike the other values, this one has no agent_chat_ prefix.
     */
    const val GENERATION = "generation"
}
