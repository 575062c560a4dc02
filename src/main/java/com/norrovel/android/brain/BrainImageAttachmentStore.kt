/*
 * Keeps at most one pending image attachment in private SharedPreferences, backed by a phone
 * action record and by asset files keyed by the same action id. Both import paths go through
 * reserve, which drops any unused earlier attachment, saves a running photo.edit action, imports
 * the assets, then stores the serialized attachment with its used flag cleared. markUsed protects
 * the action and files from a later discard, consume only forgets the record, and discardCurrent
 * forgets it and deletes unused action data.
 */
package com.norrovel.android.brain

import android.content.Context
import android.net.Uri
import com.norrovel.android.peer.AndroidPeerIdentity
import com.norrovel.android.peer.PhoneActionRequest
import com.norrovel.android.peer.PhoneActionResult
import com.norrovel.android.peer.PhoneActionStore
import com.norrovel.android.peer.PhoneSelectedAsset
import com.norrovel.android.peer.PhoneSelectedAssetStore
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Owns the single in-flight Brain image attachment.
 */
class BrainImageAttachmentStore(private val context: Context) {
    /**
     * Holds only the serialized current attachment and its used flag.
     */
    private val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    private val actionStore = PhoneActionStore(context)
    private val assetStore = PhoneSelectedAssetStore(context)

    /**
     * Passes 3 as the import limit, the same value as the request's maxItems and the most that
     * fromJson accepts.
     */
    @Synchronized
    fun import(uris: List<Uri>): BrainImageAttachment = reserve { actionId ->
        assetStore.import(actionId, uris, 3)
    }

    @Synchronized
    fun importScreenCapture(png: ByteArray): BrainImageAttachment = reserve { actionId ->
        val fileName = "screen-" +
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) +
            ".png"
        listOf(assetStore.importBytes(actionId, fileName, "image/png", png))
    }

    /**
     * Not synchronized itself; it relies on being called only from the synchronized import
     * methods.
     */
    private fun reserve(importAssets: (String) -> List<PhoneSelectedAsset>): BrainImageAttachment {
        discardUnusedCurrent()
        val actionId = "brain-image-${UUID.randomUUID()}"
        val request = PhoneActionRequest(
            actionId,
            actionId,
            "brain-image",
            actionId,
            actionId,
            "photo.edit",
            instructions = GLOBAL_TURN_INSTRUCTIONS,
            maxItems = 3,
        )
        // A failed save throws here, before any asset is imported.
        check(actionStore.save(request)) { "could not reserve the image attachment" }
        try {
            val assets = importAssets(actionId)
            actionStore.complete(PhoneActionResult(
                actionId = actionId,
                action = request.action,
                state = "running",
                summary = "已选择 ${assets.size} 张照片，等待 Global 指令",
                data = mapOf(
                    "selectedCount" to assets.size,
                    "instructions" to GLOBAL_TURN_INSTRUCTIONS,
                    "assets" to assets.map { it.toMap() },
                ),
            ))
            // The used flag is reset, so the next reserve or discardCurrent removes this
            // attachment's action and files unless markUsed runs first.
            return BrainImageAttachment(actionId, AndroidPeerIdentity.deviceId(context), assets)
                .also { attachment ->
                    preferences.edit()
                        .putString(KEY_CURRENT, attachment.toJson().toString())
                        .putBoolean(KEY_USED, false)
                        .apply()
                }
        } catch (error: Throwable) {
            // A failure during import, completion or saving removes the action and this id's files
            // before the error is rethrown.
            actionStore.discard(actionId)
            assetStore.delete(mapOf("actionId" to actionId))
            throw error
        }
    }

    @Synchronized
    fun current(): BrainImageAttachment? {
        val serialized = preferences.getString(KEY_CURRENT, null) ?: return null
        // Unparsable JSON or an asset count outside one to three yields null instead of an
        // exception.
        return runCatching { BrainImageAttachment.fromJson(JSONObject(serialized)) }.getOrNull()
    }

    @Synchronized
    fun markUsed(actionId: String) {
        // Calls whose id does not match the stored attachment change nothing.
        val current = current() ?: return
        if (current.actionId == actionId) {
            preferences.edit().putBoolean(KEY_USED, true).apply()
        }
    }

    /**
     * Forgets the record but leaves the action and its files in place.
     */
    @Synchronized
    fun consume(actionId: String) {
        val current = current() ?: return
        if (current.actionId != actionId) return
        preferences.edit()
            .remove(KEY_CURRENT)
            .remove(KEY_USED)
            .apply()
    }

    @Synchronized
    fun discardCurrent() {
        val current = current() ?: return
        val used = preferences.getBoolean(KEY_USED, false)
        // The record is cleared whether or not it was used.
        preferences.edit().remove(KEY_CURRENT).remove(KEY_USED).apply()
        // Only an unused attachment has its action and assets discarded.
        if (!used) {
            actionStore.discard(current.actionId)
            assetStore.delete(mapOf("actionId" to current.actionId))
        }
    }

    private fun discardUnusedCurrent() = discardCurrent()

    private companion object {
        const val STORE = "brain_image_attachment"
        const val KEY_CURRENT = "current"
        const val KEY_USED = "used"
        const val GLOBAL_TURN_INSTRUCTIONS =
            "Follow the Global conversation turn attached to this exact image batch"
    }
}
