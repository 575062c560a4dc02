package com.norrovel.android

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.norrovel.android.brain.VoiceProfileActivity
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.peer.PhoneActionPolicyActivity
import com.norrovel.android.testing.waitUntil
import com.norrovel.android.watch.WatchSettingsActivity
import com.norrovel.stubrelease.StandInRelease
import com.norrovel.stubrelease.command
import com.norrovel.stubrelease.keyStore
import java.io.File
import java.security.cert.Certificate
import java.util.Properties
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Global settings: the screens it opens and the update job against the stand-in release server. */
@RunWith(RobolectricTestRunner::class)
class GlobalSettingsTest {
  private val profile = ConnectionSettings("ws://127.0.0.1:7400", "desk", "secret", "")
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var activity: GlobalSettingsActivity

  @Before
  fun open() {
    SettingsStore.save(app, profile)
    activity = Robolectric.buildActivity(GlobalSettingsActivity::class.java).setup().get()
  }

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
    assertEquals("", relayUrlShownFor(tapAndOpen(R.id.addConnection)))
    activity.findViewById<LinearLayout>(R.id.connectionProfiles).getChildAt(0).performClick()
    val edit = shadowOf(activity).nextStartedActivity
    assertEquals(profile.profileKey, edit.getStringExtra("profile_key"))
    assertEquals(profile.relayUrl, relayUrlShownFor(edit))
    assertEquals(VoiceProfileActivity::class.java.name, tapAndOpen(R.id.voiceSettings).component?.className)
    assertEquals(PhoneActionPolicyActivity::class.java.name, tapAndOpen(R.id.toolPermissions).component?.className)
    assertEquals(WatchSettingsActivity::class.java.name, tapAndOpen(R.id.watchSettings).component?.className)
  }

  /** This app at 0.1.25 (10): its resource package rebuilt with aapt, signed with jarsigner; returns it and its signer. */
  private fun newerApk(directory: File): Pair<File, Certificate> {
    val config = Properties().apply { ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties").use(::load) }
    val build = File(config.getProperty("android_resource_apk")).parentFile
    val apk = File(directory, "norrovel.apk")
    val libraries = build.resolve("res/lib").listFiles()!!.sorted().flatMap { listOf("-S", it.path) }
    command(
      "aapt", "package", "-f", "--auto-add-overlay", "-M", config.getProperty("android_merged_manifest"),
      "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "10", "--version-name", "0.1.25",
      "--replace-version", "-F", apk.path, "-S", "${build}/res/app", *libraries.toTypedArray(), "-A", "${build}/assets",
    )
    val signer = File(directory, "signer.p12")
    val keys = keyStore(signer, "signer", StandInRelease.HOST)
    command("jarsigner", "-keystore", signer.path, "-storepass", StandInRelease.PASSWORD, apk.path, "signer")
    return apk to keys.getCertificate("signer")
  }

  /**
   * The update job against the stand-in release server (stubs/release): Check shows the newer
   * version; Download shows its progress and the APK passes its size and checksum, then the app's
   * package check asks for the APK's signer, which Robolectric can't read (see the README), and the
   * app refuses the APK, so Install is not offered. A manifest whose sha256 does not match the
   * served APK is refused too.
   */
  @Test
  fun theUpdateIsCheckedDownloadedAndVerifiedAgainstTheReleaseServer() {
    val directory = createTempDirectory("release").toFile()
    val (apk, signer) = newerApk(directory)
    // The installed app carries the release's signing certificate, as a real install would.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer.encoded))) }
    // Robolectric reads the APK's name and version, but no archive's signer: asked for it, it reads none.
    assertEquals(10L, app.packageManager.getPackageArchiveInfo(apk.path, 0)?.longVersionCode)
    assertNull(app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES))
    val release = StandInRelease(apk, directory).start()
    val saved = release.properties().mapValues { System.getProperty(it.key) }
    release.properties().forEach { (key, value) -> System.setProperty(key, value) }
    try {
      // Opened again now, because the update job's OkHttpClient takes the JVM's trust store when it is made.
      open()
      val status = activity.findViewById<TextView>(R.id.updateStatus)
      val shown = mutableListOf<String>()
      status.doAfterTextChanged { shown += it.toString() }
      val available = activity.getString(R.string.app_update_available, "0.1.25", 10, apk.length() / 1024.0 / 1024.0)
      fun tap(id: Int, until: String) {
        activity.findViewById<View>(id).performClick()
        waitUntil(60_000) { status.text.toString() == until || status.text.startsWith("Update failed") }
        assertEquals(until, status.text.toString())
      }

      tap(R.id.checkUpdate, available)
      val download = activity.findViewById<Button>(R.id.downloadUpdate)
      assertEquals(activity.getString(R.string.app_update_download), download.text.toString())
      tap(R.id.downloadUpdate, activity.getString(R.string.app_update_error, "Invalid APK"))
      val percents = shown.mapNotNull { Regex("Downloading… (\\d+)%").matchEntire(it)?.groupValues?.get(1)?.toInt() }
      assertTrue(percents.toString(), percents.size > 2 && percents == percents.sorted() && percents.last() == 100)
      assertFalse(download.isShown)

      // The server's APK changes under the manifest the app has read.
      tap(R.id.checkUpdate, available)
      apk.writeBytes(apk.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
      tap(R.id.downloadUpdate, activity.getString(R.string.app_update_error, "APK checksum mismatch"))
      assertTrue(activity.findViewById<View>(R.id.checkUpdate).isEnabled)
    } finally {
      saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
      release.stop()
      directory.deleteRecursively()
    }
  }
}
