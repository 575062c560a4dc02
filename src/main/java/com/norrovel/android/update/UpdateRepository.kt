/*
 * Fetches a JSON release manifest, downloads the APK it names into a cache folder, and compares
 * that archive with the installed app before returning it. download() takes an UpdateArtifact such
 * as the one check() builds. Both network calls store their Call in the shared field active, so
 * cancel() can abort whichever request is running; each clears it in finally.
 */
package com.norrovel.android.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class UpdateRepository(private val context: Context) {
    /**
     * With redirects off, a 3xx reply is not followed and fails isSuccessful; callTimeout caps
     * each whole call, body read included, at five minutes.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()
    private val directory = File(context.cacheDir, "app-updates")
    /**
     * Volatile so that cancel() on another thread sees the call that is currently set.
     */
    @Volatile private var active: Call? = null

    fun check(): UpdateArtifact {
        val request = Request.Builder()
            .url("https://norrovel.example/downloads/manifest.json")
            .header("Cache-Control", "no-cache")
            .build()
        active = http.newCall(request)
        try {
            active!!.execute().use { response ->
                check(response.isSuccessful) { "Release server HTTP ${response.code}" }
                val bytes = response.body.byteStream().use { input ->
                    ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The running total is checked before each write, so reading stops
                            // past 256 KiB (262144 bytes); e.g. 262000 bytes held plus an
                            // 8192-byte read throws.
                            require(output.size() + read <= 256 * 1_024) { "Release manifest is too large" }
                            output.write(buffer, 0, read)
                        }
                    }.toByteArray()
                }
                val json = JSONObject(String(bytes, Charsets.UTF_8))
                // Only schema 1 is accepted; a missing key makes getInt or getString throw.
                require(json.getInt("schema") == 1) { "Unsupported release manifest" }
                val android = json.getJSONObject("android")
                // The url field is resolved against RELEASE_ORIGIN: a relative path joins that
                // origin, while an absolute URL is returned unchanged.
                return UpdateArtifact(
                    version = android.getString("version"),
                    versionCode = android.getLong("versionCode"),
                    minSdk = android.getInt("minSdk"),
                    url = URI(RELEASE_ORIGIN).resolve(android.getString("url")).toString(),
                    size = android.getLong("size"),
                    sha256 = android.getString("sha256"),
                )
            }
        } finally { active = null }
    }

    fun download(artifact: UpdateArtifact, progress: (Int) -> Unit): File {
        if (!directory.isDirectory && !directory.mkdirs()) error("Cannot create update cache")
        // Remove leftovers of earlier downloads before starting a new one
        directory.listFiles()
            ?.filter { it.name.matches(Regex("[a-f0-9]{64}\\.(apk|part)")) }
            ?.forEach { it.delete() }

        // Both names use the manifest sha256 value, which fits the 64-hex cleanup pattern only
        // when it is lowercase hex.
        val partial = File(directory, "${artifact.sha256}.part")
        val output = File(directory, "${artifact.sha256}.apk")
        val request = Request.Builder().url(artifact.url).build()
        active = http.newCall(request)
        try {
            active!!.execute().use { response ->
                check(response.isSuccessful) { "Download HTTP ${response.code}" }
                response.body.byteStream().use { copyVerifiedApk(it, partial, artifact, progress) }
            }
            // The archive is checked before the rename, so a .apk name only appears for a file
            // that passed validatePackage.
            validatePackage(partial, artifact)
            check(partial.renameTo(output)) { "Cannot finalize verified update" }
        } finally {
            active = null
            // After a successful rename the .part path no longer exists, so this only removes a
            // file left by a failure or cancel.
            partial.delete()
        }
        return output
    }

    fun validatePackage(file: File, artifact: UpdateArtifact) {
        val pm = context.packageManager
        // The same flag is used for the installed app and the archive, so their signer sets come
        // from the same API.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val installed = pm.getPackageInfo(context.packageName, flags)
        // getPackageArchiveInfo gives null for a file it cannot parse, which fails here.
        val update = checkNotNull(pm.getPackageArchiveInfo(file.path, flags)) { "Invalid APK" }
        verifyUpdateIdentity(artifact, installed.identity(), update.identity())
    }

    private fun PackageInfo.identity(): UpdatePackageIdentity = UpdatePackageIdentity(
        name = packageName,
        version = versionName,
        code = PackageInfoCompat.getLongVersionCode(this),
        signers = signers(),
    )

    private fun PackageInfo.signers(): Set<String> {
        val signers: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") signatures
        } ?: emptyArray()
        // Each certificate becomes a lowercase hex SHA-256 string, e.g. byte 0x0A gives "0a";
        // missing signing info yields an empty set.
        return signers.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Cancelling makes the blocked execute or body read throw in its own thread.
     */
    fun cancel() { active?.cancel() }
}
