/*
 * Receives an APK in encrypted chunks, writes the decrypted bytes to a private cache file, and
 * promotes that file to a finished APK only after its length and SHA-256 match what was declared.
 * begin validates the metadata, gets a key and public key from PeerArtifactCrypto.receiver, and
 * registers an Upload under the id. append must then be called with contiguous offsets,
 * decrypting, appending and hashing each chunk. commit checks the result and renames the id.part
 * file to id.apk. committedApk and removeCommitted work on finished files, and a sweep at each
 * begin deletes files untouched for a day.
 */
package com.norrovel.android.peer

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class PeerArtifactStore(private val context: Context) {
    /**
     * digest is fed in append order, so the final hash covers exactly the bytes written;
     * nextOffset counts plaintext bytes written so far and is the only offset append accepts.
     */
    private data class Upload(
        val id: String,
        val name: String,
        val size: Long,
        val sha256: String,
        val file: File,
        val key: ByteArray,
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256"),
        var nextOffset: Long = 0
    )

    /**
     * An entry lives only from begin until commit, delete, a repeated begin for the same id, or
     * the expiry sweep.
     */
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val root = File(context.cacheDir, "peer-artifacts")

    fun begin(args: Map<String, Any?>): Map<String, Any> {
        /**
         * The sweep runs only here, so stale files are removed only when a new upload starts.
         */
        cleanupExpired()
        val id = string(args, "id")
        /**
         * The pattern allows only letters, digits and hyphens, so the id cannot add path
         * separators to the file names built from it.
         */
        require(ID.matches(id)) { "invalid artifact id" }
        /**
         * Truncation happens before the suffix check, so a name whose ".apk" falls past 120
         * characters is rejected.
         */
        val name = string(args, "name").take(120)
        require(name.endsWith(".apk", ignoreCase = true)) { "only APK artifacts are accepted" }
        val size = long(args, "size")
        require(size in 1..MAX_ARTIFACT_BYTES) { "APK size is outside the accepted range" }
        root.mkdirs()
        require(root.isDirectory) { "could not create the private APK cache" }
        /**
         * For example, a 100 MiB APK needs more than 132 MiB of usable space.
         */
        require(root.usableSpace > MIN_FREE_BYTES + size) { "not enough phone storage for APK" }
        val sha256 = string(args, "sha256").lowercase()
        require(SHA256.matches(sha256)) { "invalid artifact SHA-256" }
        require(string(args, "mime") == APK_MIME) { "unsupported artifact type" }
        val receiver = PeerArtifactCrypto.receiver(string(args, "senderPublicKey"), string(args, "salt"))
        val part = partFile(id)
        /**
         * Any earlier part or APK for this id is discarded and a fresh empty part is created, so a
         * repeated begin restarts from offset 0 with a new digest.
         */
        part.delete()
        apkFile(id).delete()
        part.createNewFile()
        uploads.remove(id)
        uploads[id] = Upload(id, name, size, sha256, part, receiver.key)
        return mapOf(
            "artifactId" to id,
            "receiverPublicKey" to receiver.publicKey,
            "chunkBytes" to MAX_CHUNK_BYTES,
            "encrypted" to true
        )
    }

    fun append(args: Map<String, Any?>): Map<String, Any> {
        val id = string(args, "id")
        val upload = uploads[id] ?: error("artifact upload is not active; restart the upload")
        val offset = long(args, "offset")
        // Chunks must arrive in order with no gaps or repeats; a resent chunk at an old offset
        // fails, and the only recovery is a new begin.
        require(offset == upload.nextOffset) { "artifact chunk offset mismatch" }
        val plainBytes = int(args, "plainBytes")
        require(plainBytes in 1..MAX_CHUNK_BYTES) { "artifact chunk is too large" }
        // For example, with size 300000 and offset 262144, plainBytes may be at most 37856.
        require(plainBytes + offset <= upload.size) { "artifact chunk exceeds declared size" }
        val plaintext = PeerArtifactCrypto.decrypt(
            upload.key,
            upload.id,
            offset,
            plainBytes,
            string(args, "iv"),
            string(args, "ciphertext")
        )
        FileOutputStream(upload.file, true).use { output -> output.write(plaintext) }
        upload.digest.update(plaintext)
        // Advances by the length actually decrypted.
        upload.nextOffset += plaintext.size
        // Refreshing the timestamp keeps a part file that is still receiving chunks from being
        // swept as expired.
        upload.file.setLastModified(System.currentTimeMillis())
        return mapOf("artifactId" to id, "received" to upload.nextOffset, "size" to upload.size)
    }

    fun commit(args: Map<String, Any?>): Map<String, Any> {
        val id = string(args, "id")
        // The entry is removed before any check, so every failed commit ends the upload; an
        // incomplete part file stays on disk until delete or the sweep.
        val upload = uploads.remove(id) ?: error("artifact upload is not active")
        require(upload.nextOffset == upload.size) { "APK upload is incomplete" }
        // Lowercase hex, matching the lowercased expected hash stored by begin.
        val actual = upload.digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != upload.sha256) {
            upload.file.delete()
            error("APK SHA-256 verification failed")
        }
        val apk = apkFile(id)
        // Clears any file already at the target name before the rename.
        apk.delete()
        require(upload.file.renameTo(apk)) { "could not finalize APK artifact" }
        return mapOf(
            "artifactId" to id,
            "name" to upload.name,
            "size" to upload.size,
            "sha256" to actual,
            "verified" to true
        )
    }

    fun delete(args: Map<String, Any?>): Map<String, Any> {
        val id = string(args, "id")
        require(ID.matches(id)) { "invalid artifact id" }
        // deleted is true if any of the three removals deleted a file, and false when none
        // existed.
        val activeDeleted = uploads.remove(id)?.file?.delete() == true
        val partDeleted = partFile(id).delete()
        val apkDeleted = apkFile(id).delete()
        return mapOf("artifactId" to id, "deleted" to (activeDeleted || partDeleted || apkDeleted))
    }

    fun committedApk(id: String): File {
        require(ID.matches(id)) { "invalid artifact id" }
        val file = apkFile(id)
        require(file.isFile && file.length() > 0) { "verified APK artifact not found" }
        return file
    }

    /**
     * Invalid ids are ignored silently, unlike in committedApk, which throws.
     */
    fun removeCommitted(id: String) {
        if (ID.matches(id)) apkFile(id).delete()
    }

    private fun partFile(id: String) = File(root, "$id.part")
    private fun apkFile(id: String) = File(root, "$id.apk")

    private fun cleanupExpired() {
        if (!root.isDirectory) return
        val cutoff = System.currentTimeMillis() - ARTIFACT_TTL_MS
        // Both part files and committed APKs older than 24 hours are deleted, and matching active
        // uploads are dropped, so a later append for them fails.
        root.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { file ->
            uploads.values.removeAll { it.file == file }
            file.delete()
        }
    }

    /**
     * Blank strings count as missing.
     */
    private fun string(args: Map<String, Any?>, name: String) =
        (args[name] as? String)?.takeIf { it.isNotBlank() } ?: error("missing artifact field $name")

    /**
     * Any Number is accepted, and fractions are truncated, so 1.9 becomes 1.
     */
    private fun long(args: Map<String, Any?>, name: String) =
        (args[name] as? Number)?.toLong() ?: error("missing artifact field $name")

    private fun int(args: Map<String, Any?>, name: String) =
        (args[name] as? Number)?.toInt() ?: error("missing artifact field $name")

    companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
        const val MAX_ARTIFACT_BYTES = 256L * 1024 * 1024
        // 128 KiB per chunk, so a 1 MiB APK needs at least eight appends.
        const val MAX_CHUNK_BYTES = 128 * 1024
        private const val ARTIFACT_TTL_MS = 24L * 60 * 60 * 1000
        private const val MIN_FREE_BYTES = 32L * 1024 * 1024
        private val ID = Regex("""[a-zA-Z0-9-]{8,80}""")
        private val SHA256 = Regex("""[a-f0-9]{64}""")
    }
}
