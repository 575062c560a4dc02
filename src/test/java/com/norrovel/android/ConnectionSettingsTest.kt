/*
 * Drives ConnectionSettingsActivity under Robolectric through three flows. In the first start,
 * MainActivity launches the settings screen for a result, and a valid save lets the launcher
 * connect. In the edit flow, the screen opens an existing profile through the "profile_key" extra.
 * In the pairing flow, a code typed into the scan dialog fills the form. The HostFixture rule
 * supplies the URL, host id and secret that a valid form needs, and each test reads the outcome
 * back from views, the activity result and SettingsStore.
 */
package com.norrovel.android

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.firstOfType
import com.norrovel.android.testing.latestAlertDialog
import com.norrovel.android.testing.refuseWebRequests
import com.norrovel.android.testing.tapDialogButton
import com.norrovel.android.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Connection settings, as the launcher opens them on a first start. */
@RunWith(RobolectricTestRunner::class)
class ConnectionSettingsTest {
  /**
   * The rule's running host provides the relay URL, host id and shared secret that the first test
   * types into the form.
   */
  @get:Rule val fixture = HostFixture()

  /**
   * A typed lookup of a form field, used before each tap on save.
   */
  private fun ConnectionSettingsActivity.field(id: Int) = findViewById<EditText>(id)

  @Test
  fun firstStartOpensSettingsWhoseSaveConnectsTheLauncher() {
    // The launcher first tries the code's built-in address, which must not reach the network.
    refuseWebRequests()
    // setup() takes the launcher through create, start and resume, and on a first start it asks
    // for connection settings through a started-for-result intent.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Runs the work queued on the main looper, so the launcher's request is recorded before the
    // shadow is asked for it.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    val request = shadowOf(main).nextStartedActivityForResult
    // Builds the settings screen from the recorded request's own intent, so it gets whatever
    // extras the launcher put on it.
    val settings = Robolectric.buildActivity(ConnectionSettingsActivity::class.java, request.intent).setup().get()

    settings.field(R.id.relayUrl).setText("http://127.0.0.1")
    settings.findViewById<android.view.View>(R.id.save).performClick()
    assertEquals("Relay URL must start with ws:// or wss://", settings.findViewById<TextInputLayout>(R.id.relayLayout).error)
    assertFalse(settings.isFinishing)

    // With the fixture host's URL, id and secret the save passes, so the screen finishes with
    // RESULT_OK.
    settings.field(R.id.relayUrl).setText(fixture.host.url)
    settings.field(R.id.hostId).setText(fixture.host.hostId)
    settings.field(R.id.sharedSecret).setText(fixture.host.secret)
    settings.findViewById<android.view.View>(R.id.save).performClick()
    assertTrue(settings.isFinishing)
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(settings).resultCode)

    // Robolectric does not route an activity result back by itself, so the result is handed to the
    // launcher here. The launcher then connects to the fixture host.
    shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
    waitUntil { main.findViewById<TextView>(R.id.connectionStatus).text == main.getString(R.string.connected) }
    assertEquals(fixture.host.url, SettingsStore.load(RuntimeEnvironment.getApplication()).relayUrl)
  }

  @Test
  fun editingAProfileIntoAnotherHostLeavesItsNamesBehind() {
    val app = RuntimeEnvironment.getApplication()
    // The profile starts out with both a host name and an alias. The test checks which of these
    // survive each edit.
    val alpha = ConnectionSettings("ws://127.0.0.1:7400", "alpha", "s", "", hostName = "alpha-pc", profileAlias = "Home desk")
    SettingsStore.save(app, alpha)
    // Every edit reopens the editor with alpha's profile key, types the host id and secret, and
    // saves.
    fun edit(hostId: String, secret: String) {
      val intent = android.content.Intent(app, ConnectionSettingsActivity::class.java).putExtra("profile_key", alpha.profileKey)
      val settings = Robolectric.buildActivity(ConnectionSettingsActivity::class.java, intent).setup().get()
      settings.field(R.id.hostId).setText(hostId)
      settings.field(R.id.sharedSecret).setText(secret)
      settings.findViewById<android.view.View>(R.id.save).performClick()
    }
    // Same host id with a new secret: the profile keeps "Home desk" as its display name.
    edit("alpha", "s2")
    assertEquals("Home desk", SettingsStore.load(app).displayName)
    // A different host id: two profiles exist afterwards. The original is still shown as "Home
    // desk", and the new one is shown by its host id "beta", so the alias is not carried onto the
    // other host.
    edit("beta", "s3")
    assertEquals(listOf("Home desk", "beta"), SettingsStore.profiles(app).map { it.displayName })
  }

  @Test
  fun aPairingCodeFillsTheFormAndABadOneSaysWhy() {
    val settings = Robolectric.buildActivity(ConnectionSettingsActivity::class.java).setup().get()
    // A 64-character uppercase pin. The fingerprint field is expected to hold it in lowercase.
    val pin = "AB".repeat(32)
    // The relay parameter is percent-encoded inside the code, and the relay field is expected to
    // show its decoded form.
    paste(settings, "norrovel://pair?v=1&relay=wss%3A%2F%2Frelay.example%2Fr%2F${"a".repeat(64)}" +
      "&secret=0123456789abcdef&host=desk-1&name=Desk&pin=$pin")
    assertEquals("wss://relay.example/r/${"a".repeat(64)}", settings.field(R.id.relayUrl).text.toString())
    assertEquals("desk-1", settings.field(R.id.hostId).text.toString())
    assertEquals("0123456789abcdef", settings.field(R.id.sharedSecret).text.toString())
    assertEquals(pin.lowercase(), settings.field(R.id.tlsFingerprint).text.toString())

    // A URL without the pairing scheme is refused, and a toast says why.
    paste(settings, "https://example.com/pair")
    assertEquals("This is not a Norrovel pairing QR", ShadowToast.getTextOfLatestToast())
  }

  /**
   * Taps the scan button, types the code into the first EditText inside the newest alert dialog,
   * and confirms it with the positive button. The dialog must be the latest one shown.
   */
  private fun paste(settings: ConnectionSettingsActivity, code: String) {
    settings.findViewById<android.view.View>(R.id.scanPairing).performClick()
    latestAlertDialog().window!!.decorView.firstOfType<EditText>()!!.setText(code)
    tapDialogButton(DialogInterface.BUTTON_POSITIVE)
  }
}
