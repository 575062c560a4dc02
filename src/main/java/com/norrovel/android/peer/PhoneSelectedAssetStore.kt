/*
 * Copies photos the user picked (by content URI) or raw captured image bytes into one directory
 * per action id under the app's files directory, storing each asset as a "<uuid>.data" file next
 * to a "<uuid>.json" metadata file. The metadata holds the display name, MIME type, size and
 * SHA-256 hex digest. The import paths check the size caps, and if anything fails they delete the
 * whole action directory. read serves one byte range of an asset, encrypted through
 * PeerArtifactCrypto for the caller's public key, and delete removes a whole action directory.
 * Every import first removes top-level entries older than the retention window.
 */
package com.norrovel.android.peer

import android.content.Context
import android.net.Uri
import android.os.OperationCanceledException
import android.provider.OpenableColumns
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class PhoneSelectedAssetStore(private val context: Context) {
  private val root = File(context.filesDir, "phone-selected-assets")

  fun import(
    actionId: String,
    uris: List<Uri>,
    maxItems: Int,
    isCancelled: () -> Boolean = { false },
  ): List<PhoneSelectedAsset> {
    if (!safeId(actionId)) throw IllegalArgumentException("invalid phone action id")
    // Duplicate URIs are dropped before the count limit, so repeats don't use up slots; a maxItems
    // of zero or less still lets one photo through.
    val selected = uris.distinct().take(maxItems.coerceIn(1, PhoneActionRequest.MAX_PHOTO_SELECTION))
    if (selected.isEmpty()) throw IllegalArgumentException("no photos were selected")
    cleanupExpired()
    val actionDirectory = File(root, actionId).apply { mkdirs() }
    // This count is shared by every URI in the call, so the 200 MiB action cap applies to the sum
    // of all copies, while the per-photo variable below is reset for each URI.
    var total = 0L
    return try {
      selected.map { uri ->
        if (isCancelled()) throw OperationCanceledException()
        val id = UUID.randomUUID().toString()
        val metadata = metadata(uri)
        val data = File(actionDirectory, "$id.data")
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        val input = context.contentResolver.openInputStream(uri)
          ?: throw IllegalStateException("the selected photo is unavailable")
        input.use { stream ->
          data.outputStream().buffered().use { output ->
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            while (true) {
              if (isCancelled()) throw OperationCanceledException()
              val read = stream.read(buffer)
              if (read < 0) break
              bytes += read
              total += read
              // Both caps are checked before the chunk is hashed or written, so the copy stops as
              // soon as a limit is passed.
              if (bytes > MAX_ASSET_BYTES) throw IllegalArgumentException("one selected photo is too large")
              if (total > MAX_ACTION_BYTES) throw IllegalArgumentException("selected photos are too large")
              digest.update(buffer, 0, read)
              output.write(buffer, 0, read)
            }
          }
        }
        // A source that yields zero bytes is rejected even though its files were already created;
        // the catch below removes them.
        if (bytes <= 0) throw IllegalArgumentException("the selected photo is empty")
        val asset = PhoneSelectedAsset(
          assetId = id,
          displayName = metadata.first,
          mimeType = context.contentResolver.getType(uri)?.take(128) ?: "image/*",
          size = bytes,
          sha256 = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) },
        )
        File(actionDirectory, "$id.json").writeText(asset.toJson().toString())
        asset
      }
    } catch (error: Throwable) {
      // This also wipes assets that an earlier call stored under the same actionId, and it runs on
      // cancellation too.
      actionDirectory.deleteRecursively()
      throw error
    }
  }

  fun importBytes(
    actionId: String,
    name: String,
    mime: String,
    bytes: ByteArray,
  ): PhoneSelectedAsset {
    if (!safeId(actionId)) throw IllegalArgumentException("invalid phone action id")
    if (bytes.isEmpty()) throw IllegalArgumentException("captured image is empty")
    if (bytes.size > MAX_ASSET_BYTES) throw IllegalArgumentException("captured image is too large")
    cleanupExpired()
    val actionDirectory = File(root, actionId).apply { mkdirs() }
    val assetId = UUID.randomUUID().toString()
    // Each run of control characters or slashes becomes one underscore, so "a/b\n.png" becomes
    // "a_b_.png".
    val fileName = name.replace(Regex("[\\p{Cc}/\\\\]+"), "_")
      .trim()
      .take(160)
      .ifBlank { "screen-capture.png" }
    val asset = PhoneSelectedAsset(
      assetId = assetId,
      displayName = fileName,
      mimeType = mime.take(128).ifBlank { "image/png" },
      size = bytes.size.toLong(),
      sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) },
    )
    try {
      File(actionDirectory, "$assetId.data").writeBytes(bytes)
      File(actionDirectory, "$assetId.json").writeText(asset.toJson().toString())
    } catch (error: Throwable) {
      actionDirectory.deleteRecursively()
      throw error
    }
    return asset
  }

  fun read(args: Map<String, Any?>): Map<String, Any> {
    val actionId = args.requiredSafeId("actionId")
    val assetId = args.requiredSafeId("assetId")
    // A negative offset is treated as 0. A missing length defaults to 64 KiB, and any length is
    // clamped to 1..96 KiB.
    val offset = (args["offset"] as? Number)?.toLong()?.coerceAtLeast(0) ?: 0L
    val requestedLength = ((args["length"] as? Number)?.toInt() ?: DEFAULT_READ_BYTES)
      .coerceIn(1, MAX_READ_BYTES)
    val actionDirectory = File(root, actionId)
    val metadataFile = File(actionDirectory, "$assetId.json")
    val dataFile = File(actionDirectory, "$assetId.data")
    if (!metadataFile.isFile || !dataFile.isFile) {
      throw IllegalArgumentException("selected photo asset was not found")
    }
    val asset = PhoneSelectedAsset.fromJson(JSONObject(metadataFile.readText()))
    // An offset equal to the file length passes here, but it produces an empty buffer and is
    // rejected at the EOF check below.
    if (offset > dataFile.length()) throw IllegalArgumentException("asset offset is out of range")
    val bytes = RandomAccessFile(dataFile, "r").use { file ->
      file.seek(offset)
      // For a 100000-byte file at offset 98304 with a 65536-byte request, min(65536, 1696) gives a
      // 1696-byte final chunk.
      val buffer = ByteArray(minOf(requestedLength.toLong(), dataFile.length() - offset).toInt())
      if (buffer.isNotEmpty()) file.readFully(buffer)
      buffer
    }
    if (bytes.isEmpty()) throw IllegalArgumentException("selected photo is already at EOF")
    // The session's public key goes back in the response as phonePublicKey, and its key encrypts
    // this chunk, which is bound to assetId and offset.
    val session = PeerArtifactCrypto.receiver(
      senderPublicKey = args.requiredString("clientPublicKey"),
      salt = args.requiredString("salt"),
    )
    val nextOffset = offset + bytes.size
    // Maps joined with + let later keys win, so any key that the encrypt result shares with the
    // asset fields replaces them.
    return asset.toMap() + mapOf(
      "actionId" to actionId,
      "offset" to offset,
      "nextOffset" to nextOffset,
      "eof" to (nextOffset == dataFile.length()),
      "encrypted" to true,
      "phonePublicKey" to session.publicKey,
    ) + PeerArtifactCrypto.encrypt(session.key, assetId, offset, bytes)
  }

  fun delete(args: Map<String, Any?>): Map<String, Any> {
    val actionId = args.requiredSafeId("actionId")
    // Reports false when the directory did not exist.
    val deleted = File(root, actionId).let { it.exists() && it.deleteRecursively() }
    return mapOf("actionId" to actionId, "deleted" to deleted)
  }

  private fun metadata(uri: Uri): Pair<String, Long?> {
    var displayName: String? = null
    var size: Long? = null
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
      ?.use { cursor ->
        if (cursor.moveToFirst()) {
          val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
          if (nameColumn >= 0) displayName = cursor.getString(nameColumn)
          if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn)
        }
      }
    return Pair(
      displayName?.replace(Regex("[\\p{Cc}/\\\\]+"), "_")?.trim()?.take(160)?.takeUnless { it.isBlank() }
        ?: "selected-photo",
      size,
    )
  }

  private fun cleanupExpired() {
    val cutoff = System.currentTimeMillis() - RETENTION_MS
    // Only top-level entries, meaning the action directories, are checked against the cutoff, by
    // their own modification time.
    root.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.deleteRecursively() }
  }

  companion object {
    const val MAX_ASSET_BYTES = 40L * 1024 * 1024
    const val MAX_ACTION_BYTES = 200L * 1024 * 1024
    const val DEFAULT_READ_BYTES = 64 * 1024
    const val MAX_READ_BYTES = 96 * 1024
    const val RETENTION_MS = 24L * 60 * 60 * 1000
    const val RETENTION_SECONDS = RETENTION_MS / 1000
    const val COPY_BUFFER_BYTES = 64 * 1024
    val SAFE_ID = Regex("^[a-zA-Z0-9._-]+$")
  }

  private fun Map<*, *>.requiredSafeId(name: String): String {
    // The value is trimmed before it is validated, so " abc " is accepted and returned as "abc".
    val value = (this[name] as? String)?.trim().orEmpty()
    if (!safeId(value)) throw IllegalArgumentException("invalid $name")
    return value
  }

  private fun Map<*, *>.requiredString(name: String): String =
    (this[name] as? String)?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("missing $name")

  // "." and ".." would resolve outside an action directory.
  private fun safeId(value: String): Boolean =
    value.length in 1..128 && value != "." && value != ".." && SAFE_ID.matches(value)
}
