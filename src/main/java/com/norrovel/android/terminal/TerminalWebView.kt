package com.norrovel.android.terminal

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * The terminal surface: a WebView running assets/terminal/index.html (xterm.js).
 *
 * The page calls the bridge object `NorrovelTerminal`:
 * - `ready(cols, rows)` once the terminal is drawn and sized;
 * - `resize(cols, rows)` when the grid size changes;
 * - `title(text)` when the program sets a window title;
 * - `copied(text)` with the selected text (null or "" when nothing is selected), in answer to
 *   copySelection() or from the page's own copy gesture;
 * - `touched()` on a tap into the terminal;
 * - `resync(revision)` when it cannot apply mobile content and needs a fresh snapshot
 *   (-1 when it holds none).
 *
 * The page must provide on `window.term`:
 * - `writeBase64(data)`: write raw PTY output (base64 of the bytes, UTF-8 decoded by the page);
 * - `reset()`: clear screen, scrollback and modes, synchronously;
 * - `copySelection()`: answer with NorrovelTerminal.copied(selection);
 * - `applySnapshot(revision, data)` / `applyPatch(revision, data)`: show a mobile-presentation
 *   snapshot, or apply a patch on top of the last one (data is the base64 payload from the host).
 *
 * Mobile payloads (terminal_mobile_snapshot / terminal_mobile_patch `payload`) are UTF-8 text:
 * a snapshot carries the text of the session's screen, a patch the text appended since its base
 * revision. Lines end in "\n".
 *
 * Every public method may be called from any thread; work is moved to the main thread, where
 * the listener is called too.
 */
@SuppressLint("SetJavaScriptEnabled")
class TerminalWebView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : WebView(context, attrs) {
  interface Listener {
    fun onTerminalReady(cols: Int, rows: Int)
    fun onTerminalResize(cols: Int, rows: Int)
    fun onTerminalTitle(title: String)
    fun onSelectionCopied()
    fun onTerminalTouched()
    fun onTranscriptResync(revision: Int)
  }

  var listener: Listener? = null

  private val main = Handler(Looper.getMainLooper())
  private var pageReady = false
  private var released = false
  /** Reset callbacks asked for before the page was ready; they run once it is. */
  private val pendingResets = mutableListOf<() -> Unit>()
  /** Revision of the mobile content on screen; -1 before the first snapshot. */
  private var mobileRevision = -1

  init {
    settings.javaScriptEnabled = true
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    addJavascriptInterface(Bridge(), BRIDGE_NAME)
    loadUrl(PAGE_URL)
  }

  fun write(data: ByteArray) {
    val encoded = Base64.encodeToString(data, Base64.NO_WRAP)
    onMain { run("window.term.writeBase64('$encoded')") }
  }

  fun copySelection() {
    onMain { run("window.term.copySelection()") }
  }

  /** Clears the terminal and calls onReady on the main thread once the page has done so. */
  fun resetTerminal(onReady: () -> Unit) {
    onMain {
      mobileRevision = -1
      if (!pageReady) {
        pendingResets += onReady
      } else {
        evaluateJavascript("window.term.reset()") { if (!released) onReady() }
      }
    }
  }

  fun applyMobileSnapshot(revision: Int, payload: ByteArray) {
    val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
    onMain {
      mobileRevision = revision
      run("window.term.applySnapshot($revision, '$encoded')")
    }
  }

  /** A patch that does not start from the revision on screen asks the listener for a resync. */
  fun applyMobilePatch(baseRevision: Int, revision: Int, payload: ByteArray) {
    val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
    onMain {
      if (baseRevision != mobileRevision) {
        listener?.onTranscriptResync(mobileRevision)
        return@onMain
      }
      mobileRevision = revision
      run("window.term.applyPatch($revision, '$encoded')")
    }
  }

  fun release() {
    onMain {
      released = true
      pageReady = false
      pendingResets.clear()
      removeJavascriptInterface(BRIDGE_NAME)
      stopLoading()
      destroy()
    }
  }

  private fun run(script: String) {
    if (pageReady && !released) evaluateJavascript(script, null)
  }

  private fun onMain(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      if (!released) action()
    } else {
      main.post { if (!released) action() }
    }
  }

  /** Page calls arrive on a WebView thread and are moved to the main thread. */
  private inner class Bridge {
    @JavascriptInterface
    fun ready(cols: Int, rows: Int) = onMain {
      pageReady = true
      listener?.onTerminalReady(cols, rows)
      // The page is fresh, so resets asked for while it loaded are already done.
      val resets = pendingResets.toList()
      pendingResets.clear()
      resets.forEach { it() }
    }

    @JavascriptInterface
    fun resize(cols: Int, rows: Int) = onMain { listener?.onTerminalResize(cols, rows) }

    @JavascriptInterface
    fun title(text: String?) = onMain { listener?.onTerminalTitle(text.orEmpty()) }

    @JavascriptInterface
    fun copied(text: String?) = onMain {
      if (text.isNullOrEmpty()) return@onMain
      val clipboard = context.getSystemService(ClipboardManager::class.java)
      clipboard.setPrimaryClip(ClipData.newPlainText("Terminal", text))
      listener?.onSelectionCopied()
    }

    @JavascriptInterface
    fun touched() = onMain { listener?.onTerminalTouched() }

    @JavascriptInterface
    fun resync(revision: Int) = onMain { listener?.onTranscriptResync(revision) }
  }

  private companion object {
    const val BRIDGE_NAME = "NorrovelTerminal"
    const val PAGE_URL = "file:///android_asset/terminal/index.html"
  }
}
