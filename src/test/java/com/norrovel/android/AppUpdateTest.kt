package com.norrovel.android

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.peer.PeerApkInstallReceiver
import com.norrovel.android.peer.PeerInstallState
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubrelease.StandInRelease
import com.norrovel.stubrelease.command
import com.norrovel.stubrelease.keyStore
import java.io.File
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.Properties
import java.util.jar.JarFile
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The update job from the global settings against the stand-in release server (stubs/release). A
 * class of its own, so that its JVM's first application is the one the job's view model is given:
 * AndroidViewModelFactory keeps the first one for the process.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var activity: GlobalSettingsActivity

  private fun open() {
    SettingsStore.save(app, ConnectionSettings("ws://127.0.0.1:7400", "desk", "secret", ""))
    activity = Robolectric.buildActivity(GlobalSettingsActivity::class.java).setup().get()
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

  /** The APK's v1 signer as the JDK reads it: each entry read in full with verification on gives its code signers. */
  private fun v1Signer(apk: File): Certificate = JarFile(apk, true).use { jar ->
    jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
      jar.getInputStream(entry).use { it.readBytes() }
      entry.codeSigners.single().signerCertPath.certificates.first()
    }.distinct().single()
  }

  private fun signedBy(certificate: Certificate) =
    SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate.encoded))) }

  /**
   * The update job against the stand-in release server (stubs/release): Check shows the newer
   * version; Download shows its progress, and the APK passes its size, checksum and package checks;
   * Install asks for the unknown-apps grant, then submits an installer session, whose success
   * leaves this the latest version. A manifest whose sha256 does not match the served APK is
   * refused.
   */
  @Test
  @Config(shadows = [AnsweredLater::class])
  fun theUpdateIsCheckedDownloadedVerifiedAndInstalledAgainstTheReleaseServer() {
    val directory = createTempDirectory("release").toFile()
    val (apk, signer) = newerApk(directory)
    // The installed app carries the release's signing certificate, as a real install would.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(signer)
    // The host's part for Robolectric, whose archive reader gives no signer: the package manager reads
    // the files the app checks as the APK they are, its name and versions as Robolectric reads them
    // and its signer as the JDK verifies it.
    val archive = checkNotNull(app.packageManager.getPackageArchiveInfo(apk.path, 0)).apply { signingInfo = signedBy(v1Signer(apk)) }
    val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    for (name in listOf("$sha256.part", "$sha256.apk")) {
      shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "app-updates/$name").path, archive)
    }
    val release = StandInRelease(apk, directory).start()
    val saved = release.properties().mapValues { System.getProperty(it.key) }
    release.properties().forEach { (key, value) -> System.setProperty(key, value) }
    try {
      // Opened now, because the update job's OkHttpClient takes the JVM's trust store when it is made.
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
      tap(R.id.downloadUpdate, activity.getString(R.string.app_update_ready))
      val percents = shown.mapNotNull { Regex("Downloading… (\\d+)%").matchEntire(it)?.groupValues?.get(1)?.toInt() }
      assertTrue(percents.toString(), percents.size > 2 && percents == percents.sorted() && percents.last() == 100)
      assertEquals(activity.getString(R.string.app_update_install), download.text.toString())

      // Without the "install unknown apps" grant, Install opens that setting for this app.
      download.performClick()
      val grant = shadowOf(activity).nextStartedActivity
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.packageName}", grant.action to grant.dataString)
      shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
      val installing = activity.getString(R.string.app_update_installing)
      shown.clear()
      download.performClick()
      // Shown once on the tap and once more when the job has submitted the session.
      waitUntil(60_000) { shown.count { it == installing } == 2 || status.text.startsWith("Update failed") }
      assertEquals(installing, status.text.toString())
      val artifact = "update-${sha256.take(24)}"
      assertEquals("submitted", PeerInstallState.read(app, artifact)["status"])
      // The package installer's side: the session's status goes to the PendingIntent it was committed with.
      PendingIntent.getBroadcast(
        app, artifact.hashCode(), Intent(app, PeerApkInstallReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
      ).send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.packageName))
      waitUntil { status.text.toString() == activity.getString(R.string.app_update_latest) }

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

  /**
   * A committed installer session whose status comes later, from the package installer (played by
   * the test), as on a device. Robolectric's own session answers the commit at once with an intent
   * that carries no status, which the app's receiver reads as a failure.
   */
  @Implements(PackageInstaller.Session::class)
  class AnsweredLater : ShadowPackageInstaller.ShadowSession() {
    @Implementation override fun commit(statusReceiver: IntentSender) = Unit
  }
}
