/*
 * Opens the watch settings screen the way a user reaches it. It seeds a paired watch and builds
 * global settings, clicks its watchSettings row, and builds the screen from the intent that click
 * started. It then checks the shown name, battery and pairing code, flips two choices and reads
 * them back from their stores, pushes a telemetry change through the gateway's broadcast, and
 * forgets the watch. Each step leans on the state the one before left.
 */
package com.norrovel.android.watch

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.norrovel.android.GlobalSettingsActivity
import com.norrovel.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The watch settings screen as global settings opens it: what it shows and what it saves. */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun showsTheWatchAndBridgeAndSavesChoices() {
    // Saved before either activity is built, so the screen opens with a paired watch named "Wrist"
    // at 80%.
    WatchSettingsStore.save(context, WatchSettings(deviceAddress = "00:11:22:33:44:55", deviceName = "Wrist", batteryLevel = 80))
    val global = Robolectric.buildActivity(GlobalSettingsActivity::class.java).setup().get()
    global.findViewById<android.view.View>(R.id.watchSettings).performClick()
    // nextStartedActivity is the intent the click above started, so the screen gets exactly the
    // extras global settings gives it.
    val activity = Robolectric.buildActivity(WatchSettingsActivity::class.java, shadowOf(global).nextStartedActivity).setup().get()
    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    assertEquals("Wrist", text(R.id.watchName))
    assertEquals("Battery 80%", text(R.id.watchBattery))
    val token = ZeppBridgeTokenStore.getOrCreate(context)
    // The view shows the display form of the token, while the copy button puts the raw token on
    // the clipboard.
    assertEquals(ZeppBridgeTokenStore.display(token), text(R.id.zeppPairingCode))
    activity.findViewById<android.view.View>(R.id.copyZeppPairingCode).performClick()
    assertEquals(token, context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

    // Clicks are stored at once, with no save step, which is why the stores are read straight
    // after.
    activity.findViewById<android.view.View>(R.id.transportBluetooth).performClick()
    activity.findViewById<android.view.View>(R.id.notifyCompletion).performClick()
    assertEquals(WatchTransport.BLUETOOTH, WatchSettingsStore.load(context).transport)
    // One click leaves notifyCompletion false, so here it starts out on.
    assertFalse(ZeppWatchPreferencesStore.load(context).notifyCompletion)

    // The gateway's broadcast makes the screen show the watch's new report.
    WatchSettingsStore.updateTelemetry(context, 42, System.currentTimeMillis())
    context.sendBroadcast(Intent(WatchGatewayService.ACTION_WATCH_STATE_CHANGED).setPackage(context.packageName))
    // The broadcast is delivered on the main looper, and idling it runs the screen's receiver
    // before the battery is read again.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("Battery 42%", text(R.id.watchBattery))

    activity.findViewById<android.view.View>(R.id.forgetWatch).performClick()
    assertFalse(WatchSettingsStore.load(context).paired)
    assertEquals(context.getString(R.string.watch_not_paired), text(R.id.watchName))
    // Forgetting also starts WatchGatewayService, seen as the next service the app started.
    assertEquals(WatchGatewayService::class.java.name, shadowOf(context).nextStartedService.component?.className)
  }
}
