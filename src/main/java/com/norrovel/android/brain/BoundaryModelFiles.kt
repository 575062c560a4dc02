/*
 * Installs two pinned speech-model artifacts into a revision-named folder of no-backup storage,
 * and marks them usable only after each one matches its expected size and SHA-256. install skips
 * files that already pass, streams the rest through a .download temporary, then checks each one
 * and renames it into place. The revision marker is written last. isReady checks only that marker
 * and the file lengths, while verify rehashes every file.
 */
package com.norrovel.android.brain

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Speech model files pinned by Hugging Face revision and per-file SHA-256. Downloads them into
 * no-backup storage and rejects partial, oversized or checksum-mismatched files.
 */
class BoundaryModelFiles(context: Context) {
    val directory = File(context.noBackupFilesDir, "boundary-sensevoice-2024")
    /**
     * Because the revision is in the name, a marker left by another pinned revision is never
     * found.
     */
    private val marker get() = File(directory, "verified-$REVISION")
    fun isReady() = marker.isFile && files.all { File(directory, it.name).length() == it.bytes }

    fun verify(): Boolean = files.all { file ->
        val candidate = File(directory, file.name)
        candidate.isFile && candidate.length() == file.bytes && digest(candidate) == file.sha256
    }

    @Throws(IOException::class)
    fun install(progress: (Int) -> Unit) {
        synchronized(lock) {
            directory.mkdirs()
            // A directory that is already complete only needs its marker rewritten, and nothing is
            // downloaded.
            if (verify()) {
                marker.writeText(REVISION)
                progress(100)
                return
            }
            // Example: 239,233,841 + 315,894 = 239,549,735 bytes, so once the model file is done,
            // progress reads 99 until tokens.txt finishes.
            val totalBytes = files.sumOf { it.bytes }
            var completed = 0L
            files.forEach { file ->
                val destination = File(directory, file.name)
                // A file that is already valid still counts toward completed, so later progress
                // values include it.
                if (destination.isFile && destination.length() == file.bytes && digest(destination) == file.sha256) {
                    completed += file.bytes
                    return@forEach
                }
                val temporary = File(directory, "${file.name}.download")
                var downloadedBytes = 0L
                val connection = (
                    URL("$BASE/${file.name}").openConnection() as HttpURLConnection
                ).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        error("Model download HTTP ${connection.responseCode}")
                    }
                    connection.inputStream.use { input ->
                        temporary.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // This is checked for each buffer, so an interrupt on the calling
                                // thread aborts the transfer mid-stream.
                                if (Thread.currentThread().isInterrupted) error("Model download cancelled")
                                val read = input.read(buffer)
                                if (read < 0) break
                                downloadedBytes += read
                                // Stops before any byte past the pinned size is written, so a
                                // larger response never keeps filling storage.
                                if (downloadedBytes > file.bytes) error("Model download exceeds expected size")
                                output.write(buffer, 0, read)
                                // The Long arithmetic multiplies before dividing, so the value
                                // runs from 0 to 100 and can repeat across buffers.
                                progress((((completed + downloadedBytes) * 100) / totalBytes).toInt())
                            }
                        }
                    }
                    if (temporary.length() != file.bytes || digest(temporary) != file.sha256) {
                        error("Model checksum mismatch")
                    }
                    // The destination only ever receives a file that has already passed both the
                    // size check and the digest check.
                    if (!temporary.renameTo(destination)) error("Could not activate verified model")
                    completed += file.bytes
                } catch (error: Throwable) {
                    // Any failure, including cancellation, a bad HTTP status or a size or checksum
                    // error, removes the partial temporary and rethrows to the caller.
                    temporary.delete()
                    throw error
                } finally {
                    connection.disconnect()
                }
            }
            // A final full rehash checks the whole set before the marker makes isReady true.
            if (!verify()) error("Model verification failed")
            marker.writeText(REVISION)
            progress(100)
        }
    }

    companion object {
        const val REVISION = "2365baeacb507f821a0c8120fcee3d484dba7a07"
        private const val BASE =
            "https://huggingface.co/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/$REVISION"
        /**
         * The lock lives in the companion, so concurrent installs from different instances in one
         * process run one at a time.
         */
        private val lock = Any()
        private val files = listOf(
            Artifact(
                name = "model.int8.onnx",
                bytes = 239_233_841,
                sha256 = "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51",
            ),
            Artifact(
                name = "tokens.txt",
                bytes = 315_894,
                sha256 = "f449eb28dc567533d7fa59be34e2abca8784f771850c78a47fb731a31429a1dc",
            ),
        )

        private fun digest(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Produces two lowercase hex digits per byte, the same form as the pinned sha256
            // strings.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        private data class Artifact(val name: String, val bytes: Long, val sha256: String)
    }
}
