/*
 * Answers photo count and fetch actions by querying MediaStore images whose date taken falls
 * inside the request's window, optionally limited to one album. execute picks the path by action
 * name. Both paths share query, which needs startsAt and endsAt and passes the cancellation signal
 * on to the content resolver. count reports how many URIs the query returned. fetch keeps the
 * first maxItems of them and hands them to PhoneSelectedAssetStore, then reports whatever assets
 * the store returns.
 */
package com.norrovel.android.peer

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.provider.MediaStore

/**
 * Runs photo.count and photo.fetch against MediaStore images taken inside the request's window.
 * "camera" and "screenshots" are matched by album name; "all" takes every image.
 */
class PhonePhotoLibrary(private val context: Context) {
    /**
     * Any action other than photo.count and photo.fetch throws IllegalStateException through
     * error.
     */
    fun execute(request: PhoneActionRequest, cancellation: CancellationSignal? = null): PhoneActionResult =
        when (request.action) {
            "photo.count" -> count(request, cancellation)
            "photo.fetch" -> fetch(request, cancellation)
            else -> error("unsupported photo action")
        }

    private fun count(request: PhoneActionRequest, cancellation: CancellationSignal?): PhoneActionResult {
        // The count comes from building the full list of matching URIs; no separate COUNT query is
        // issued.
        val count = query(request, cancellation).size
        return PhoneActionResult(
            request.actionId,
            request.action,
            "completed",
            "该时间段内有 $count 张照片",
            mapOf("count" to count, "collection" to request.collection, "startsAt" to request.startsAt, "endsAt" to request.endsAt),
        )
    }

    /**
     * Copies the newest request.maxItems photos into PhoneSelectedAssetStore under the action id,
     * in the same result shape as the photo.edit picker.
     */
    private fun fetch(request: PhoneActionRequest, cancellation: CancellationSignal?): PhoneActionResult {
        // query returns rows newest first, so take keeps the most recent ones: with 12 matches and
        // maxItems 5, the 5 most recently taken photos are copied.
        val uris = query(request, cancellation).take(request.maxItems)
        // An empty window returns at once with zero assets and an empty list, so the asset store
        // is never created.
        if (uris.isEmpty()) {
            return PhoneActionResult(
                request.actionId,
                request.action,
                "completed",
                "该时间段内没有照片",
                mapOf("selectedCount" to 0, "instructions" to request.instructions, "assets" to emptyList<Any>()),
            )
        }
        // The store also gets maxItems and a cancellation check, and the reply below reports
        // assets.size (what the store returned) rather than uris.size.
        val assets = PhoneSelectedAssetStore(context).import(
            actionId = request.actionId,
            uris = uris,
            maxItems = request.maxItems,
            isCancelled = { cancellation?.isCanceled == true },
        )
        return PhoneActionResult(
            request.actionId,
            request.action,
            "completed",
            "已读取 ${assets.size} 张照片",
            mapOf(
                "selectedCount" to assets.size,
                "instructions" to request.instructions,
                "assets" to assets.map { it.toMap() },
            ),
        )
    }

    /**
     * Newest first, by the time each photo was taken.
     */
    private fun query(request: PhoneActionRequest, cancellation: CancellationSignal?): List<Uri> {
        // requireNotNull throws IllegalArgumentException when either bound is missing, so both
        // photo actions need a full window.
        val start = parsePhoneIsoTime(requireNotNull(request.startsAt))
        val end = parsePhoneIsoTime(requireNotNull(request.endsAt))
        // Only camera and screenshots add an album filter; all, or any other value, leaves album
        // null and matches every image.
        val album = when (request.collection) {
            "camera" -> "Camera"
            "screenshots" -> "Screenshots"
            else -> null
        }
        // Start is inclusive and end exclusive, so a photo taken exactly at endsAt belongs to the
        // next window, not this one.
        val selection = buildString {
            append("${MediaStore.Images.Media.DATE_TAKEN} >= ? AND ${MediaStore.Images.Media.DATE_TAKEN} < ?")
            if (album != null) append(" AND ${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?")
        }
        // listOfNotNull drops a null album, which keeps the argument count equal to the ?
        // placeholders: two without an album and three with one.
        val arguments = listOfNotNull(start.toString(), end.toString(), album).toTypedArray()
        val uris = mutableListOf<Uri>()
        // A null cursor leaves the list empty. A cancelled signal makes ContentResolver.query
        // throw OperationCanceledException.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            selection,
            arguments,
            "${MediaStore.Images.Media.DATE_TAKEN} DESC",
            cancellation,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column 0 is _ID, the only projected column; each row becomes a content URI under
                // the external images collection.
                uris += ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
            }
        }
        return uris
    }
}
