/*
 * Tests the update rules: which release artifacts are accepted, how a download is copied and
 * checked against its declared size and checksum, and whether the downloaded package may replace
 * the installed app. A helper builds an artifact from valid defaults so each case changes one
 * field. Another helper turns a thrown exception into its message for comparison.
 */
package com.norrovel.android.update

import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
  private val apk = "apk bytes".toByteArray()
  /**
   * Lowercase hex of the SHA-256 of apk, two digits per byte, 64 characters in all.
   */
  private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

  private fun artifact(
    url: String = "/download/norrovel-0.1.25.apk",
    version: String = "0.1.25",
    code: Long = 10,
    minSdk: Int = 26,
    size: Long = apk.size.toLong(),
    sha256: String = sha,
  ) = UpdateArtifact(version, code, minSdk, URI(RELEASE_ORIGIN).resolve(url).toString(), size, sha256)

  /**
   * Runs block and gives the message of what it threw, or null when it returned normally.
   */
  private fun refusal(block: () -> Any) = runCatching(block).exceptionOrNull()?.message

  @Test
  fun anArtifactComesOnlyFromTheReleaseOriginWithSaneMetadata() {
    // A relative URL from the release manifest resolves against the origin the check uses.
    assertEquals("https://norrovel.example/download/norrovel-0.1.25.apk", artifact().url)
    // Code 10 is newer than 9 and sdk 26 meets minSdk 26; the next two fail on an equal code and
    // on sdk 29 below minSdk 30.
    assertTrue(artifact().newerThan(installed = 9, sdk = 26))
    assertFalse(artifact().newerThan(installed = 10, sdk = 35))
    assertFalse(artifact(minSdk = 30).newerThan(installed = 9, sdk = 29))
    // Refused in turn: plain http, another host, an explicit port, user info, a fragment and a
    // path outside /download/.
    listOf(
      "http://norrovel.example/download/a.apk",
      "https://updates.example/download/a.apk",
      "https://norrovel.example:8443/download/a.apk",
      "https://user@norrovel.example/download/a.apk",
      "https://norrovel.example/download/a.apk#x",
      "https://norrovel.example/files/a.apk",
    ).forEach { assertEquals(it, "Untrusted APK URL", refusal { artifact(url = it) }) }
    assertEquals("Invalid release version", refusal { artifact(version = "1 0") })
    assertEquals("Invalid Android version metadata", refusal { artifact(code = 0) })
    assertEquals("Invalid Android version metadata", refusal { artifact(minSdk = 23) })
    assertEquals("Invalid release checksum or size", refusal { artifact(size = 0) })
    // The checksum must be lowercase; the same digits in capitals are refused.
    assertEquals("Invalid release checksum or size", refusal { artifact(sha256 = sha.uppercase()) })
  }

  @Test
  fun theDownloadMustMatchTheDeclaredSizeAndChecksum() {
    val file = File.createTempFile("update", ".part")
    val progress = mutableListOf<Int>()
    copyVerifiedApk(ByteArrayInputStream(apk), file, artifact()) { progress += it }
    assertTrue(file.readBytes().contentEquals(apk))
    assertEquals(100, progress.last())

    // One extra byte fails the size check, and the partial file is deleted.
    assertEquals("APK exceeds declared size", refusal { copyVerifiedApk(ByteArrayInputStream(apk + 1), file, artifact()) {} })
    assertFalse(file.exists())
    assertEquals("Incomplete APK download", refusal { copyVerifiedApk(ByteArrayInputStream(apk.copyOf(3)), file, artifact()) {} })
    assertEquals("APK checksum mismatch", refusal { copyVerifiedApk(ByteArrayInputStream(apk), file, artifact(sha256 = "0".repeat(64))) {} })
    assertFalse(file.exists())
  }

  @Test
  fun thePackageMustBeThisAppNewerAndSignedAlike() {
    val installed = UpdatePackageIdentity("com.norrovel.android", "0.1.24", 9, setOf("signer"))
    val candidate = installed.copy(version = "0.1.25", code = 10)
    verifyUpdateIdentity(artifact(), installed, candidate)
    assertEquals("APK belongs to another app", refusal { verifyUpdateIdentity(artifact(), installed, candidate.copy(name = "other")) })
    assertEquals("APK version does not match release", refusal { verifyUpdateIdentity(artifact(), installed, candidate.copy(version = "0.1.26")) })
    // Artifact and candidate both carry code 9, equal to the installed code, so the update is not
    // newer.
    assertEquals("Update is not newer than installed app", refusal { verifyUpdateIdentity(artifact(code = 9), installed, candidate.copy(code = 9)) })
    assertEquals("APK signing certificate differs; refusing update", refusal { verifyUpdateIdentity(artifact(), installed, candidate.copy(signers = setOf("x"))) })
    // Empty signer sets on both sides still count as differing.
    assertEquals("APK signing certificate differs; refusing update", refusal { verifyUpdateIdentity(artifact(), installed.copy(signers = emptySet()), candidate.copy(signers = emptySet())) })
  }
}
