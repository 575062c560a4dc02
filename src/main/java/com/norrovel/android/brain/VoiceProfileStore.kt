package com.norrovel.android.brain

import android.content.Context
import java.io.File
import java.nio.ByteBuffer

/**
 * Keeps the enrolled voiceprint (one speaker embedding) as big-endian floats in the app's private
 * no-backup storage.
 */
class VoiceProfileStore(context: Context) {
    private val file = File(context.noBackupFilesDir, "voice-profile-v1.bin")

    /** Null when no voiceprint is saved or the file cannot be read. */
    fun load(): FloatArray? {
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        if (bytes.isEmpty() || bytes.size % 4 != 0) return null
        val floats = ByteBuffer.wrap(bytes).asFloatBuffer()
        return FloatArray(floats.remaining()).also { floats.get(it) }
    }

    fun save(profile: FloatArray) {
        val buffer = ByteBuffer.allocate(profile.size * 4)
        buffer.asFloatBuffer().put(profile)
        file.writeBytes(buffer.array())
    }

    fun delete() {
        file.delete()
    }
}
