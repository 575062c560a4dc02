package com.norrovel.android.watch

import android.Manifest
import android.bluetooth.BluetoothManager
import com.norrovel.android.MainActivity
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubwatch.StandInWatch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The gateway the launcher starts for a paired watch, against the stand-in watch. */
@RunWith(RobolectricTestRunner::class)
class WatchGatewayTest {
  @get:Rule val fixture = HostFixture()
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun provisionsTheWatchAndDeliversACompletion() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val address = "00:11:22:33:44:55"
    WatchSettingsStore.save(app, WatchSettings(deviceAddress = address, deviceName = "Wrist"))
    val watch = StandInWatch(app.getSystemService(BluetoothManager::class.java).adapter, address)
    Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup()
    val started = generateSequence { shadowOf(app).nextStartedService }
      .first { it.component?.className == WatchGatewayService::class.java.name }
    val gateway = Robolectric.buildService(WatchGatewayService::class.java, started).create().startCommand(0, 1)

    waitUntil { watch.provisioning != null && WatchSettingsStore.load(app).batteryLevel == 76 }
    val profile = SettingsStore.load(app)
    assertEquals(fixture.host.url, watch.provisioning!!.relayUrl)
    assertEquals(profile.profileKey, watch.provisioning!!.profileKey)
    assertEquals(true, WatchSettingsStore.load(app).connected)

    val completion = WatchNotificationPayload(profile.hostId, "session-1", "Build finished", "exit 0", 1_000L)
    WatchGatewayService.pushCompletion(app, completion)
    gateway.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    waitUntil { watch.received.any { it.type == WatchMessageType.AGENT_NOTIFICATION } }
    assertEquals(completion, WatchNotificationPayload.decode(watch.received.last { it.type == WatchMessageType.AGENT_NOTIFICATION }.payload))
    gateway.destroy()
  }
}
