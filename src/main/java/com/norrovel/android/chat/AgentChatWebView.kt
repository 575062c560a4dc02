/*
 * Hosts a chat page bundled in app assets, served under a fixed https origin, and exchanges JSON
 * with it. Page messages come through the NorroVelChat interface and reach the callback on the UI
 * thread. receive pushes messages to window.norrovelChat.receive only after the page has sent op
 * ready. A page restart after ready emits surface_reset, and a renderer crash or release sets
 * released, after which nothing passes either way.
 */
package com.norrovel.android.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
class AgentChatWebView(
    context: Context,
    private val message: (JSONObject) -> Unit
) : WebView(context) {
    var ready = false
        private set
    private var released = false

    init {
        settings.javaScriptEnabled = true
        // File access, content access, DOM storage and extra windows are off; resources come only
        // through shouldInterceptRequest.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.domStorageEnabled = false
        settings.setSupportMultipleWindows(false)
        addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(raw: String) {
                // Payloads over 131072 characters, or ones that do not parse as a JSON object, are
                // dropped silently.
                if (raw.length > 131072) return
                val value = runCatching { JSONObject(raw) }.getOrNull() ?: return
                // JavascriptInterface calls arrive on a WebView background thread, so handling is
                // posted to the UI thread, where ready and the callback are used.
                post {
                    if (released) return@post
                    if (value.optString("op") == "ready") ready = true
                    message(value)
                }
            }
        }, "NorroVelChat")
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true

            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                // Only a load that starts while ready counts as a reset, so the first load stays
                // silent.
                if (!ready || released) return
                ready = false
                message(JSONObject().put("op", SURFACE_RESET))
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                released = true
                ready = false
                message(JSONObject().put("op", SURFACE_GONE))
                return true
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val uri = request.url
                val path = uri.path.orEmpty().removePrefix("/")
                if (
                    uri.scheme == "https" &&
                    uri.host == "chat.norrovel.local" &&
                    path in setOf("index.html", "chat.js", "chat.css")
                ) {
                    val type = when (path) {
                        "index.html" -> "text/html"
                        "chat.js" -> "application/javascript"
                        else -> "text/css"
                    }
                    val stream = runCatching { context.assets.open("agent-chat/$path") }.getOrNull()
                    if (stream != null) return WebResourceResponse(type, "utf-8", stream)
                }
                return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), null)
            }
        }
        loadUrl("https://chat.norrovel.local/index.html")
    }

    fun receive(value: JSONObject) {
        if (!ready || released) return
        evaluateJavascript("window.norrovelChat.receive($value)", null)
    }

    fun release() {
        released = true
        ready = false
        removeJavascriptInterface("NorroVelChat")
        stopLoading()
        destroy()
    }

    companion object {
        const val SURFACE_RESET = "surface_reset"
        const val SURFACE_GONE = "surface_gone"
    }
}
