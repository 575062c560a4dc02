package com.norrovel.android.chat

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the agent chat page (assets/agent-chat) under Robolectric, where page JavaScript does not
 * run: keeps every message the view hands the page, and posts as the page does through the object
 * passed to addJavascriptInterface.
 */
@Implements(WebView::class)
class ChatPage : ShadowWebView() {
  val received = mutableListOf<JSONObject>()

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    RECEIVE.matchEntire(script)?.let { received += JSONObject(it.groupValues[1]) }
  }

  fun ops(op: String): List<JSONObject> = received.filter { it.optString("op") == op }

  /** The text blocks of every message handed to the page, in order. */
  fun texts(): List<String> = received.flatMap { op ->
    val messages = op.optJSONArray("messages") ?: return@flatMap emptyList()
    (0 until messages.length()).flatMap { index ->
      val blocks = messages.getJSONObject(index).getJSONArray("blocks")
      (0 until blocks.length()).map { blocks.getJSONObject(it).optString("text") }
    }
  }

  fun post(vararg fields: Pair<String, Any?>) {
    val bridge = getJavascriptInterface("NorroVelChat")
    bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
      .invoke(bridge, JSONObject(fields.toMap()).toString())
  }

  companion object {
    private val RECEIVE = Regex("window\\.norrovelChat\\.receive\\((.*)\\)", RegexOption.DOT_MATCHES_ALL)

    fun of(view: WebView): ChatPage = Shadow.extract(view)
  }
}
