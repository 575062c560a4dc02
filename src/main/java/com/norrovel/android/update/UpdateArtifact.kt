/*
 * Validates release metadata on construction, rejecting bad version strings, out-of-range codes,
 * SDK levels or sizes, non-lowercase-hex checksums and download URLs off the release host;
 * newerThan then checks a release against the installed code and device SDK.
 */
package com.norrovel.android.update

import java.net.URI

/** Release metadata with strict origin and URL rules. */
data class UpdateArtifact(
    val version: String,
    val versionCode: Long,
    val minSdk: Int,
    val url: String,
    val size: Long,
    val sha256: String,
) {
    init {
        require(Regex("[0-9A-Za-z.+_-]{1,64}").matches(version)) { "Invalid release version" }
        require(versionCode in 1..Int.MAX_VALUE && minSdk in 24..100) {
            "Invalid Android version metadata"
        }
        require(size in 1..MAX_APK_BYTES && Regex("[a-f0-9]{64}").matches(sha256)) {
            "Invalid release checksum or size"
        }
        val uri = URI(url)
        val expected = URI(RELEASE_ORIGIN)
        val validUrl = uri.scheme == "https" && uri.host == expected.host &&
            uri.port == -1 && uri.userInfo == null && uri.fragment == null &&
            Regex("/download/[A-Za-z0-9._-]+\\.apk").matches(uri.rawPath)
        require(validUrl) { "Untrusted APK URL" }
    }

    fun newerThan(installed: Long, sdk: Int): Boolean =
        versionCode > installed && sdk >= minSdk
}
