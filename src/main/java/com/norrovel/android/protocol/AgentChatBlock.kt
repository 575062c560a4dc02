/*
 * Models the kinds of block a chat transcript can hold and builds them from loosely typed maps
 * such as decoded JSON. fromMap returns null for any map it cannot turn into a block.
 */
package com.norrovel.android.protocol

/** Typed blocks of an agent chat transcript. */
sealed interface AgentChatBlock {
  data class Text(val text: String) : AgentChatBlock

  data class ToolCall(
    val name: String,
    val input: String,
    val callId: String? = null,
    val truncated: Boolean = false,
  ) : AgentChatBlock

  data class ToolResult(
    val output: String,
    val isError: Boolean = false,
    val callId: String? = null,
    val truncated: Boolean = false,
  ) : AgentChatBlock

  data class ImageRef(
    val url: String? = null,
    val name: String? = null,
    val alt: String? = null,
  ) : AgentChatBlock

  companion object {
    /**
     * Dispatches on the string "type": text needs a string text and tool-call a string name, or
     * null is returned. Other fields fall back to empty strings, false or null. Flags count only
     * when the value is the boolean true, so the string "true" reads as false. Unknown or missing
     * types give null.
     */
    fun fromMap(map: Map<String, Any?>): AgentChatBlock? {
      return when (map["type"] as? String) {
        "text" -> Text(map["text"] as? String ?: return null)
        "tool-call" ->
          ToolCall(
            name = map["name"] as? String ?: return null,
            input = map["input"] as? String ?: "",
            callId = map["callId"] as? String,
            truncated = map["truncated"] == true,
          )
        "tool-result" ->
          ToolResult(
            output = map["output"] as? String ?: "",
            isError = map["isError"] == true,
            callId = map["callId"] as? String,
            truncated = map["truncated"] == true,
          )
        "image-ref" ->
          ImageRef(
            url = map["url"] as? String,
            name = map["name"] as? String,
            alt = map["alt"] as? String,
          )
        else -> null
      }
    }
  }
}
