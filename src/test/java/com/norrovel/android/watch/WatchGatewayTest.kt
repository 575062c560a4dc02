package com.norrovel.android.watch

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.protocol.MessagePackCodec
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubwatch.StandInWatch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The gateway the launcher starts for a paired watch, against the stand-in watch. */
@RunWith(RobolectricTestRunner::class)
class WatchGatewayTest {
  @get:Rule val fixture = HostFixture()
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(NotificationManager::class.java)
  private lateinit var watch: StandInWatch

  /** Pairs the stand-in watch, opens the launcher and runs the gateway it starts until the watch is provisioned. */
  private fun provisionedGateway(): ServiceController<WatchGatewayService> {
    // Granted before the launcher opens, so the gateway it starts already holds the permission.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val address = "00:11:22:33:44:55"
    // The saved settings are what mark the watch as paired when the launcher starts.
    WatchSettingsStore.save(app, WatchSettings(deviceAddress = address, deviceName = "Wrist"))
    watch = StandInWatch(app.getSystemService(BluetoothManager::class.java).adapter, address)
    // The intent carries the debug extras that point the app at the fixture's host.
    Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup()
    // The launcher syncs the gateway once the host has listed its hosts.
    waitUntil { shadowOf(app).allStartedServices.any { it.component?.className == WatchGatewayService::class.java.name } }
    // Robolectric records service starts without running them, so the test builds the service
    // itself from the last start intent for the gateway.
    val started = shadowOf(app).allStartedServices.last { it.component?.className == WatchGatewayService::class.java.name }
    val gateway = Robolectric.buildService(WatchGatewayService::class.java, started).create().startCommand(0, 1)
    // Waits for both the watch holding its provisioning and a battery level of 76 stored in the
    // watch settings.
    waitUntil { watch.provisioning != null && WatchSettingsStore.load(app).batteryLevel == 76 }
    return gateway
  }

  /**
   * Unpacks the MessagePack map of the newest message of that type the watch received; throws when
   * there is none.
   */
  private fun last(type: Int) = MessagePackCodec.unpackMap(watch.received.last { it.type == type }.payload)

  private fun distance() = (last(WatchMessageType.ACTIVITY_SNAPSHOT)["distanceMeters"] as Number).toInt()

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The text of the gateway's ongoing notification. */
  private fun ongoing() = shadowOf(notifications).getNotification(4307).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  /** The activities started so far. */
  private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

  @Test
  fun provisionsTheWatchAndDeliversACompletion() {
    val gateway = provisionedGateway()
    val profile = SettingsStore.load(app)
    assertEquals(fixture.host.url, watch.provisioning!!.relayUrl)
    // The watch gets the same relay URL and profile key the app uses.
    assertEquals(profile.profileKey, watch.provisioning!!.profileKey)
    assertEquals(true, WatchSettingsStore.load(app).connected)

    val completion = WatchNotificationPayload(profile.hostId, "session-1", "Build finished", "exit 0", 1_000L)
    WatchGatewayService.pushCompletion(app, completion)
    // pushCompletion issues a start of the service, which Robolectric only records; delivering
    // that latest intent with start id 2 to the running gateway makes it send the completion.
    gateway.withIntent(shadowOf(app).allStartedServices.last()).startCommand(0, 2)
    waitUntil { watch.received.any { it.type == WatchMessageType.AGENT_NOTIFICATION } }
    // The notification reaches the watch unchanged, field by field.
    assertEquals(completion, WatchNotificationPayload.decode(watch.received.last { it.type == WatchMessageType.AGENT_NOTIFICATION }.payload))
    gateway.destroy()
  }

  @Test
  fun runsAVoiceTurnToTheBrainsSpokenReply() {
    val gateway = provisionedGateway()
    watch.send(WatchMessageType.VOICE_START)
    waitUntil { watch.received.any { it.type == WatchMessageType.VOICE_READY } }
    // 1,600 samples, which the first reply text reports as 0.10 s, so 16,000 samples a second.
    watch.speak(1_600)
    watch.send(WatchMessageType.VOICE_COMMIT)
    // The reply of 30 characters comes with 1.8 s of 24 kHz audio.
    waitUntil { watch.received.filter { it.type == WatchMessageType.VOICE_OUTPUT_PCM }.sumOf { it.payload.size } == 86_400 }
    assertEquals(listOf("Heard 0.10 s of audio at -15 dBFS", "Turn 1: you sent 1600 samples."), watch.received.filter { it.type == WatchMessageType.VOICE_TEXT }.map { String(it.payload) })
    watch.send(WatchMessageType.VOICE_STOP)
    gateway.destroy()
  }

  @Test
  fun reportsAMalformedMotionStatus() {
    val gateway = provisionedGateway()
    val connected = ongoing()
    watch.sendMap(WatchMessageType.MOTION_STATUS, "steps" to 5_200, "activeMinutes" to 34)
    idle()
    // A complete status leaves the ongoing notification text as it was.
    assertEquals(connected, ongoing())
    watch.sendMap(WatchMessageType.MOTION_STATUS, "activeMinutes" to 34)
    idle()
    // Without steps the status is rejected, and the error text replaces the notification text.
    assertEquals("missing steps", ongoing())
    gateway.destroy()
  }

  @Test
  fun tracksTheRideTheWatchStartsPausesAndStops() {
    val gateway = provisionedGateway()
    watch.sendMap(WatchMessageType.ACTIVITY_COMMAND, "action" to "start")
    idle()
    // Without location permission the ride doesn't start, and the snapshot label asks for it.
    assertEquals(app.getString(R.string.watch_location_permission_required), last(WatchMessageType.ACTIVITY_SNAPSHOT)["label"])

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val gps = app.getSystemService(LocationManager::class.java)
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    watch.sendMap(WatchMessageType.ACTIVITY_COMMAND, "action" to "start")
    idle()
    assertEquals(true, last(WatchMessageType.ACTIVITY_SNAPSHOT)["active"])
    // Two fixes two seconds apart, at 0 and 0.01 degrees of longitude on the equator, about 1.1 km
    // apart.
    for ((second, longitude) in listOf(1L to 0.0, 3L to 0.01)) {
      shadowOf(gps).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
          this.longitude = longitude
          accuracy = 5f
          time = second * 1_000
          elapsedRealtimeNanos = second * 1_000_000_000
        },
      )
    }
    idle()
    // Whole meters for the one leg between the two fixes.
    assertEquals(1_111, distance())
    watch.sendMap(WatchMessageType.ACTIVITY_COMMAND, "action" to "pause")
    idle()
    assertEquals(true, last(WatchMessageType.ACTIVITY_SNAPSHOT)["paused"])
    watch.sendMap(WatchMessageType.ACTIVITY_COMMAND, "action" to "stop")
    idle()
    // Stopping ends the ride but keeps its distance.
    assertEquals(false to 1_111, last(WatchMessageType.ACTIVITY_SNAPSHOT)["active"] to distance())
    // The ride's track is kept as a finished GPX journal of its two fixes.
    val journal = File(app.filesDir, "rides").listFiles()!!.single()
    // Splitting on the trackpoint tag gives three parts, so the file holds exactly two points.
    assertTrue(journal.name.endsWith(".gpx") && journal.readText().split("<trkpt").size == 3)
    gateway.destroy()
  }

  @Test
  fun runsThePhoneActionsTheWatchAsksFor() {
    val gateway = provisionedGateway()
    watch.sendMap(WatchMessageType.PHONE_ACTION, "action" to "open", "hostId" to fixture.host.hostId, "sessionId" to "session-1")
    watch.sendMap(WatchMessageType.PHONE_ACTION, "action" to "camera")
    idle()
    // Each call drains Robolectric's queue of started activities, so it is read once for both
    // checks.
    val started = startedActivities()
    // The open action starts the terminal for the given session, passed in the session_id extra.
    assertEquals(listOf("session-1"), started.filter { it.component?.className == TerminalActivity::class.java.name }.map { it.getStringExtra("session_id") })
    assertEquals(1, started.count { it.action == MediaStore.ACTION_IMAGE_CAPTURE })

    // Do not disturb needs the policy access; the watch then sees the new state in its daily snapshot.
    watch.sendMap(WatchMessageType.PHONE_ACTION, "action" to "toggle_dnd")
    idle()
    // Without policy access the gateway puts the refusal in its ongoing notification.
    assertEquals(app.getString(R.string.watch_dnd_permission_required), ongoing())
    shadowOf(notifications).setNotificationPolicyAccessGranted(true)
    watch.sendMap(WatchMessageType.PHONE_ACTION, "action" to "toggle_dnd")
    // Earlier daily snapshots may exist, so this waits for the newest one to report do not disturb
    // on.
    waitUntil { watch.received.any { it.type == WatchMessageType.DAILY_SNAPSHOT } && last(WatchMessageType.DAILY_SNAPSHOT)["doNotDisturb"] == true }
    // The toggle switches the phone to the priority-only filter.
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
    gateway.destroy()
  }

  @Test
  fun opensTheConversationTheWatchAsksFor() {
    val gateway = provisionedGateway()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    watch.sendMap(WatchMessageType.OPEN_CONVERSATION, "hostId" to fixture.host.hostId, "sessionId" to "session-7", "title" to "Fix the build")
    idle()
    val opened = startedActivities().filter { it.component?.className == TerminalActivity::class.java.name }
    assertEquals(listOf("session-7"), opened.map { it.getStringExtra("session_id") })
    // A notification naming the conversation's title is posted as well as the terminal opening.
    assertTrue(shadowOf(notifications).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Fix the build") })
    gateway.destroy()
  }
}
