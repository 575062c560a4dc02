/*
 * Holds the release constants and two update checks. copyVerifiedApk streams the download into a
 * file while hashing it, enforcing the declared size during the stream and the checksum at the
 * end, and deletes the file on any failure. verifyUpdateIdentity compares a candidate package's
 * identity with the release and with the installed app.
 */
@file:JvmName("UpdateArtifactKt")

package com.norrovel.android.update

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

const val RELEASE_ORIGIN = "https://norrovel.example"
const val MAX_APK_BYTES = 200L * 1024 * 1024

/** Rejects a candidate APK unless it matches the release and the installed app's name and signers. */
fun verifyUpdateIdentity(
    release: UpdateArtifact,
    installed: UpdatePackageIdentity,
    candidate: UpdatePackageIdentity,
) {
    require(candidate.name == installed.name) { "APK belongs to another app" }
    require(candidate.code == release.versionCode && candidate.version == release.version) {
        "APK version does not match release"
    }
    require(candidate.code > installed.code) { "Update is not newer than installed app" }
    // An empty installed signer set is refused outright, since two empty sets would otherwise
    // compare equal.
    require(installed.signers.isNotEmpty() && installed.signers == candidate.signers) {
        "APK signing certificate differs; refusing update"
    }
}

/** Copies the APK while enforcing the declared size and checksum, reporting 0..100 progress values. */
fun copyVerifiedApk(
    input: InputStream,
    output: File,
    artifact: UpdateArtifact,
    progress: (Int) -> Unit,
) {
    val sha = MessageDigest.getInstance("SHA-256")
    var total = 0L
    // Starts at -1 so the first chunk always reports, even when it rounds to 0%.
    var lastPercent = -1
    try {
        FileOutputStream(output).use { out ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedException("Download cancelled")
                }
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                require(total <= artifact.size) { "APK exceeds declared size" }
                out.write(buffer, 0, read)
                sha.update(buffer, 0, read)
                // For example, 50 of 200 bytes gives 25. The size is at least 1 by
                // UpdateArtifact's check, so there is no division by zero.
                val percent = (total * 100 / artifact.size).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    progress(percent)
                }
            }
        }
        require(total == artifact.size) { "Incomplete APK download" }
        val digest = sha.digest().joinToString("") { "%02x".format(it) }
        require(digest == artifact.sha256) { "APK checksum mismatch" }
    } catch (error: Exception) {
        // Any exception, including cancellation, oversize, short or mismatched downloads, removes
        // the partial file before rethrowing.
        output.delete()
        throw error
    }
}
