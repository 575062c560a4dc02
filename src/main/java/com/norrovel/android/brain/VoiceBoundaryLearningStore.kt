/*
 * Keeps up to 10,000 user-corrected voice boundary samples for 30 days, one JSON file per event
 * ID, and writes them only while boundary learning is enabled. Every public method holds a
 * process-wide lock. record and entries prune first, so expired samples are never returned.
 */
package com.norrovel.android.brain

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

class VoiceBoundaryLearningStore(context: Context) {
    data class Example(
        val eventId: String,
        val label: Label,
        val previousUser: String,
        val previousAssistant: String,
        val currentUser: String,
        val detectorVersion: String,
        val score: Float? = null,
    )

    enum class Label(val value: String) {
        MANUAL_END("manual_end"),
        POSSIBLE_PREMATURE_END("possible_premature_end"),
        NOT_ADDRESSED("not_addressed"),
    }

    private val directory = File(context.noBackupFilesDir, "voice-boundary-samples-v1")
    private val settings = VoiceSettingsStore(context)

    fun record(example: Example, now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        if (!settings.load().boundaryLearningEnabled) return false
        // A non-UUID ID throws IllegalArgumentException rather than returning false, because the
        // ID becomes the file name.
        require(runCatching { UUID.fromString(example.eventId) }.isSuccess)
        directory.mkdirs()
        val file = File(directory, "${example.eventId}.json")
        // A duplicate event ID is rejected before pruning, so an existing sample is never
        // overwritten.
        if (file.exists()) return false
        prune(now)
        val item = JSONObject()
            .put("schemaVersion", 1)
            .put("id", example.eventId)
            .put("atEpochMs", now)
            .put("label", example.label.value)
            .put("labelSource", "user_correction")
            .put("reviewed", false)
            .put("previousUser", redact(example.previousUser))
            .put("previousAssistant", redact(example.previousAssistant))
            .put("currentUser", redact(example.currentUser))
            .put("detectorVersion", example.detectorVersion.take(80))
        // NaN or infinite scores are left out, because JSONObject rejects non-finite numbers.
        example.score?.takeIf(Float::isFinite)?.let { item.put("score", it.toDouble()) }
        file.writeText(item.toString())
        true
    }

    fun entries(now: Long = System.currentTimeMillis()): List<String> = synchronized(lock) {
        prune(now)
        // Newest first; a file that fails to read or parse is skipped instead of failing the whole
        // list.
        files().sortedByDescending(File::lastModified)
            .mapNotNull { file -> runCatching { JSONObject(file.readText()).toString() }.getOrNull() }
    }

    fun delete(id: String): Boolean = synchronized(lock) {
        require(runCatching { UUID.fromString(id) }.isSuccess)
        File(directory, "$id.json").delete()
    }

    fun disableAndClear() = synchronized(lock) {
        // Disabling first makes later record calls return false; a failed delete throws
        // IllegalStateException and stops before the remaining files.
        settings.setBoundaryLearningEnabled(false)
        files().forEach { check(it.delete()) { "Could not delete local sample" } }
    }

    private fun files() = directory.listFiles()
        ?.filter { it.isFile && it.name.matches(Regex("[0-9a-fA-F-]{36}\\.json")) }
        .orEmpty()

    private fun prune(now: Long) {
        files().filter { now - it.lastModified() > RETENTION_MS }.forEach(File::delete)
        // Keep one slot free for the sample about to be written.
        files().sortedByDescending(File::lastModified).drop(MAX_EXAMPLES - 1)
            .forEach(File::delete)
    }

    companion object {
        /**
         * 30 days in milliseconds, which is 2,592,000,000.
         */
        const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
        const val MAX_EXAMPLES = 10_000
        /**
         * Shared by every instance, so separate stores in one process take turns with the files.
         */
        private val lock = Any()

        // Masks API keys, URLs and "key: value" style secrets before storing text.
        private fun redact(text: String): String = text.take(1000)
            .replace(Regex("(?i)(sk-[a-z0-9_-]+|tb1_[a-z0-9_-]+|https?://[^\\s]+)"), "[redacted]")
            .replace(Regex("(?i)(password|token|secret|api.?key|密码|密钥)\\s*[:：=]\\s*[^\\s,，;；]+"), "$1=[redacted]")
    }
}
