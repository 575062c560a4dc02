package com.norrovel.android.terminal

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.tapPopupItem
import com.norrovel.android.testing.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the terminal page (assets/terminal) under Robolectric, where page JavaScript does not
 * run: keeps every script the view evaluates, answers each one on the main thread as the page
 * does (window.term.reset() included), and calls the bridge object as the page would.
 */
@Implements(WebView::class)
class TerminalPage : ShadowWebView() {
  val scripts = mutableListOf<String>()

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    scripts += script
    if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue("null") }
  }

  /** The PTY output the view wrote to the page so far. */
  fun output(): String = scripts.mapNotNull { WRITE.matchEntire(it)?.groupValues?.get(1) }
    .joinToString("") { String(Base64.decode(it, Base64.DEFAULT)) }

  /** The text the mobile presentation shows: the last snapshot and the patches after it. */
  fun mobileText(): String = scripts.fold("") { text, script ->
    MOBILE.matchEntire(script)?.let { match ->
      val payload = String(Base64.decode(match.groupValues[2], Base64.DEFAULT))
      if (match.groupValues[1] == "Snapshot") payload else text + payload
    } ?: text
  }

  /** Calls the page-facing bridge method [name], as the page's JavaScript does. */
  fun call(name: String, vararg args: Any?) {
    val bridge = getJavascriptInterface("NorrovelTerminal")
    bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
  }

  companion object {
    private val WRITE = Regex("window\\.term\\.writeBase64\\('(.*)'\\)")
    private val MOBILE = Regex("window\\.term\\.apply(Snapshot|Patch)\\(\\d+, '(.*)'\\)")

    fun of(view: WebView): TerminalPage = Shadow.extract(view)
  }
}

val TerminalActivity.page: TerminalPage get() = TerminalPage.of(findViewById(R.id.terminalView))

/**
 * Opens MainActivity against the host and, as a person does, taps its first session row (or, with
 * newSession, that item of the new-session menu); starts the terminal screen it opens and plays
 * the page's ready at 80x24.
 */
fun openTerminal(fixture: HostFixture, newSession: String? = null): TerminalActivity {
  val main = Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup().get()
  if (newSession == null) {
    val list = main.findViewById<RecyclerView>(R.id.sessionList)
    waitUntil { list.childCount > 0 }
    list.getChildAt(0).findViewById<View>(R.id.card).performClick()
  } else {
    val button = main.findViewById<View>(R.id.newSession)
    waitUntil { button.isEnabled }
    button.performClick()
    tapPopupItem(newSession)
  }
  val terminal = Robolectric.buildActivity(TerminalActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
  terminal.page.call("ready", 80, 24)
  return terminal
}
