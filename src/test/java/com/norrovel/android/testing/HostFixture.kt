package com.norrovel.android.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.norrovel.android.MainActivity
import com.norrovel.android.data.SettingsStore
import com.norrovel.stubhost.HostSettings
import com.norrovel.stubhost.StandInHost
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in host (stubs/host) started in-process on a free port for each test, as a JUnit
 * rule: `@get:Rule val fixture = HostFixture()`, then `fixture.host`.
 */
class HostFixture(private val settings: HostSettings = HostSettings()) : ExternalResource() {
  lateinit var host: StandInHost
    private set

  override fun before() {
    host = StandInHost(settings).start()
  }

  override fun after() {
    host.stop()
  }

  /** Opens activity (MainActivity by default) with the debug extras pointing the app at the host. */
  fun intent(activity: Class<out Activity> = MainActivity::class.java): Intent =
    Intent(RuntimeEnvironment.getApplication(), activity)
      .putExtra(SettingsStore.DEBUG_RELAY_URL, host.url)
      .putExtra(SettingsStore.DEBUG_HOST_ID, host.hostId)
      .putExtra(SettingsStore.DEBUG_SECRET, host.secret)
}

/**
 * Idles the main looper (where the app's socket callbacks land) until condition holds, while the
 * host and the socket threads work in real time; fails after timeoutMs.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    check(System.currentTimeMillis() < deadline) { "Condition not met within $timeoutMs ms" }
    Thread.sleep(20)
  }
}

/** Bound and never listening: its port refuses connections, and no server of another test can take it. */
private val refusingSocket by lazy { Socket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) } }

/**
 * Sends the app's http, https and ws requests to a proxy at a refusing port of this machine (local
 * addresses stay direct), so a download from a server these machines lack fails at once instead of
 * waiting on the network, and no connection reaches an address the code names.
 */
fun refuseWebRequests() {
  for (scheme in listOf("http", "https")) {
    System.setProperty("$scheme.proxyHost", "127.0.0.1")
    System.setProperty("$scheme.proxyPort", refusingSocket.localPort.toString())
  }
}
