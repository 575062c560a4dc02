/*
 * Tracks image uploads per session in insertion order. `add` creates an entry under a random id,
 * and `encoded` attaches its image. `takeReady` marks encoded entries of the attached session as
 * sent, and `acknowledge` then removes them. `interrupted` flags sent entries as unknown, which
 * hides them from `size` and `takeReady` until `clearUnknown` drops them.
 */
package com.norrovel.android

import java.util.UUID

internal class TerminalImageUploads {
    data class Upload(
        val id: String,
        val sessionId: String,
        var image: EncodedImage? = null,
        var sent: Boolean = false,
        var unknown: Boolean = false,
    )

    private val entries = linkedMapOf<String, Upload>()

    /**
     * Counts only entries not flagged unknown, while `retainedCount` includes them.
     */
    val size: Int get() = entries.values.count { !it.unknown }
    val unknownCount: Int get() = entries.values.count { it.unknown }
    fun isEmpty(): Boolean = size == 0
    val isNotEmpty: Boolean get() = size > 0
    fun hasUnknown(): Boolean = unknownCount > 0
    val retainedCount: Int get() = entries.size

    fun add(sessionId: String): String {
        val id = UUID.randomUUID().toString()
        entries[id] = Upload(id = id, sessionId = sessionId)
        return id
    }

    fun encoded(id: String, image: EncodedImage) {
        // An id that was never added or was already removed is silently ignored.
        entries[id]?.image = image
    }

    /**
     * Each returned entry is marked sent, so a later call skips it even if it is never
     * acknowledged.
     */
    fun takeReady(attachedSessionId: String): List<Upload> =
        entries.values.filter { entry ->
            entry.sessionId == attachedSessionId &&
                entry.image != null &&
                !entry.sent &&
                !entry.unknown
        }.also { ready -> ready.forEach { it.sent = true } }

    fun acknowledge(id: String, sessionId: String): Boolean {
        val entry = entries[id] ?: return false
        // Unsent, interrupted or other-session entries stay stored and the call returns false.
        if (!entry.sent || entry.unknown || entry.sessionId != sessionId) return false
        entries.remove(id)
        return true
    }

    fun remove(id: String): Boolean = entries.remove(id) != null

    fun interrupted(): List<String> =
        entries.values.filter { it.sent && !it.unknown }.also { affected ->
            affected.forEach { it.unknown = true }
        }.map { it.id }

    fun clearUnknown() {
        entries.values.filter { it.unknown }.forEach { entries.remove(it.id) }
    }

    fun clear() = entries.clear()
}
