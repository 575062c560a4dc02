/*
 * Writes voice events as one-line JSON to logcat and appends them to a file under the app's
 * diagnostics directory. Strings are sanitized first, and fields whose names suggest sensitive
 * content are dropped.
 */
package com.norrovel.android.brain

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

object VoiceDiagnostics {
    private const val TAG = "NorroVelVoice"
    /**
     * 2 MiB, i.e. 2,097,152 bytes.
     */
    private const val MAX_LOG_BYTES = 2L * 1024 * 1024
    private val lock = Any()

    fun record(
        context: Context,
        event: String,
        requestId: String? = null,
        provider: String? = null,
        fields: Map<String, Any?> = emptyMap()
    ) {
        val record = JSONObject()
            .put("atEpochMs", System.currentTimeMillis())
            .put("event", safe(event, 80))
        requestId?.takeIf(String::isNotBlank)?.let { record.put("requestId", safe(it, 128)) }
        provider?.takeIf(String::isNotBlank)?.let { record.put("provider", safe(it, 32)) }
        fields.forEach { (key, value) ->
            val safeKey = key.replace(Regex("[^a-zA-Z0-9_.-]"), "").take(64)
            if (safeKey.isEmpty()) return@forEach
            // Skip fields whose names suggest sensitive content.
            if (safeKey.contains("token", true) ||
                safeKey.contains("secret", true) ||
                safeKey.contains("key", true) ||
                safeKey.contains("audio", true) ||
                safeKey.contains("text", true) ||
                safeKey.contains("prompt", true)
            ) return@forEach
            // Only strings, numbers, booleans and null are recorded; values of any other type are
            // silently dropped.
            when (value) {
                is String -> record.put(safeKey, safe(value, 256))
                is Number, is Boolean -> record.put(safeKey, value)
                null -> record.put(safeKey, JSONObject.NULL)
                else -> Unit
            }
        }

        val line = record.toString()
        Log.i(TAG, line)
        runCatching {
            // The lock serializes writers in this process, so a truncation and appends from
            // concurrent calls cannot interleave.
            synchronized(lock) {
                val directory = File(context.filesDir, "diagnostics").apply { mkdirs() }
                val file = File(directory, "voice-events.jsonl")
                // Start over once the log reaches its size limit.
                if (file.length() >= MAX_LOG_BYTES) file.writeText("")
                file.appendText(line + "\n")
            }
        }.onFailure { error ->
            Log.w(TAG, "could not append voice diagnostic event", error)
        }
    }

    /**
     * Collapses runs of control characters, line breaks included, into one space so each event
     * stays on one line, then trims and cuts to max characters.
     */
    private fun safe(value: String, max: Int) = value
        .replace(Regex("[\\r\\n\\u0000-\\u001F]+"), " ")
        .trim()
        .take(max)
}
