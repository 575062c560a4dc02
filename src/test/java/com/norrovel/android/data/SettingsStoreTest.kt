/*
 * Drives the stored connection profiles through `SettingsStore` on a Robolectric application
 * context. It covers three ways settings arrive: a debug intent, saved and selected profiles, and
 * a single connection written in older flat keys. The assertions check which profile is current
 * after each select, rename, remove and merge, and how profiles are keyed by `host:` plus the host
 * ID.
 */
package com.norrovel.android.data

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun debugIntentSavesAValidConnectionOnce() {
    // An `http` relay fails validation, so the intent is refused and nothing is stored.
    val bad = Intent().putExtra(SettingsStore.DEBUG_RELAY_URL, "http://127.0.0.1:7400")
    assertFalse(SettingsStore.applyDebugIntent(context, bad))
    assertFalse(SettingsStore.isConfigured(context))

    val intent = Intent()
      .putExtra(SettingsStore.DEBUG_RELAY_URL, "ws://127.0.0.1:7400")
      .putExtra(SettingsStore.DEBUG_HOST_ID, "desk")
      .putExtra(SettingsStore.DEBUG_SECRET, "s")
    // This intent carries no fingerprint, so the stored settings have an empty one.
    assertTrue(SettingsStore.applyDebugIntent(context, intent))
    assertEquals(ConnectionSettings("ws://127.0.0.1:7400", "desk", "s", ""), SettingsStore.load(context))
    // Applying the intent strips its secret extra, so a second apply of the same intent saves
    // nothing and returns false.
    assertFalse(intent.hasExtra(SettingsStore.DEBUG_SECRET))
    assertFalse(SettingsStore.applyDebugIntent(context, intent))
  }

  @Test
  fun profilesAreSelectedRenamedRemovedAndMergedFromTheHostList() {
    val a = ConnectionSettings("ws://relay:1", "a", "s", "")
    val b = ConnectionSettings("ws://relay:1", "b", "s", "")
    SettingsStore.save(context, a)
    SettingsStore.save(context, b)
    // Profiles keep the order in which they were saved, and the last save becomes the current one.
    assertEquals(listOf("host:a", "host:b"), SettingsStore.profiles(context).map { it.profileKey })
    assertEquals("host:b", SettingsStore.load(context).profileKey)

    assertTrue(SettingsStore.select(context, "host:a"))
    // Rename trims the new name: "  Desk " is stored as "Desk".
    assertEquals("Desk", SettingsStore.rename(context, "host:a", "  Desk ")?.displayName)
    // Removing the current profile returns the one that becomes current in its place.
    assertEquals("host:b", SettingsStore.remove(context, "host:a")?.profileKey)

    // Merge takes host ID and name pairs: `b` gets the name Bee, `c` is added as Sea, and the last
    // argument makes `c` current.
    SettingsStore.mergeDiscoveredHosts(context, SettingsStore.load(context), listOf("b" to "Bee", "c" to "Sea"), "c")
    assertEquals(listOf("Bee", "Sea"), SettingsStore.profiles(context).map { it.displayName })
    assertEquals("host:c", SettingsStore.load(context).profileKey)
  }

  @Test
  fun aSingleConnectionInFlatKeysReadsAsTheOnlyProfile() {
    // Writes only the flat keys, without any profile list, to show they are still read as a
    // profile.
    context.getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
      .putString("relay_url", "ws://old:7400").putString("host_id", "old").commit()
    assertEquals(listOf("host:old"), SettingsStore.profiles(context).map { it.profileKey })
  }
}
