/*
 * Checks where each entry on GlobalSettingsActivity leads, with one profile saved before the
 * screen opens. Each tap is read back as the next intent recorded by Robolectric's shadow. For
 * connection entries, the test then builds ConnectionSettingsActivity from that intent and reads
 * the relay URL its form shows.
 */
package com.norrovel.android

import android.widget.LinearLayout
import android.widget.TextView
import com.norrovel.android.brain.VoiceProfileActivity
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.peer.PhoneActionPolicyActivity
import com.norrovel.android.watch.WatchSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Global settings: the screens it opens. AppUpdateTest runs its update job. */
@RunWith(RobolectricTestRunner::class)
class GlobalSettingsTest {
  /**
   * The single saved profile. The row's edit intent must carry its profileKey, and the opened form
   * must show its relayUrl.
   */
  private val profile = ConnectionSettings("ws://127.0.0.1:7400", "desk", "secret", "")
  private lateinit var activity: GlobalSettingsActivity

  @Before
  fun open() {
    // Saving comes before the activity is built, so its profile list holds this profile at index
    // 0.
    SettingsStore.save(RuntimeEnvironment.getApplication(), profile)
    activity = Robolectric.buildActivity(GlobalSettingsActivity::class.java).setup().get()
  }

  /**
   * Each call takes the next recorded intent off the shadow's queue, so exactly one read follows
   * each tap.
   */
  private fun tapAndOpen(id: Int): android.content.Intent {
    activity.findViewById<android.view.View>(id).performClick()
    return shadowOf(activity).nextStartedActivity
  }

  private fun relayUrlShownFor(intent: android.content.Intent): String =
    Robolectric.buildActivity(ConnectionSettingsActivity::class.java, intent).setup().get()
      .findViewById<TextView>(R.id.relayUrl).text.toString()

  @Test
  fun opensConnectionVoiceToolAndWatchSettings() {
    assertEquals(ConnectionSettingsActivity::class.java.name, tapAndOpen(R.id.connectionSettings).component?.className)
    // Adding a connection opens an empty form, with a blank relay field.
    assertEquals("", relayUrlShownFor(tapAndOpen(R.id.addConnection)))
    // Tapping the first profile row opens the form in edit mode, carrying that profile's key and
    // showing its saved relay URL.
    activity.findViewById<LinearLayout>(R.id.connectionProfiles).getChildAt(0).performClick()
    val edit = shadowOf(activity).nextStartedActivity
    assertEquals(profile.profileKey, edit.getStringExtra("profile_key"))
    assertEquals(profile.relayUrl, relayUrlShownFor(edit))
    assertEquals(VoiceProfileActivity::class.java.name, tapAndOpen(R.id.voiceSettings).component?.className)
    assertEquals(PhoneActionPolicyActivity::class.java.name, tapAndOpen(R.id.toolPermissions).component?.className)
    assertEquals(WatchSettingsActivity::class.java.name, tapAndOpen(R.id.watchSettings).component?.className)
  }
}
