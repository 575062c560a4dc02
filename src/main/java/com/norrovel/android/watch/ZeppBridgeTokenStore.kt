/*
 * Keeps a random 48-character hex token in private shared preferences and replaces it when it is
 * missing or invalid. normalize strips separators and case, so the grouped display form also
 * passes isValid.
 */
package com.norrovel.android.watch

import android.content.Context
import java.security.SecureRandom
import java.util.Locale

internal object ZeppBridgeTokenStore {
    private const val PREFERENCES = "norrovel_zepp_bridge"
    private const val TOKEN = "status_token"
    private const val TOKEN_BYTES = 24

    @Synchronized
    fun getOrCreate(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val stored = preferences.getString(TOKEN, null)
        // A stored value that fails validation is overwritten by a fresh token.
        if (stored != null && isValid(stored)) return stored
        val created = generateToken()
        // commit writes synchronously, so the new token is persisted before it is returned.
        preferences.edit().putString(TOKEN, created).commit()
        return created
    }

    internal fun generateToken(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(TOKEN_BYTES)
        random.nextBytes(bytes)
        return buildString(bytes.size * 2) {
            // Each of the 24 bytes becomes two lowercase hex digits, giving 48 characters.
            for (byte in bytes) append("%02x".format(Locale.US, byte.toInt() and 0xFF))
        }
    }

    fun normalize(value: String): String = value
        .filter { it.isLetterOrDigit() }
        .lowercase(Locale.US)

    /**
     * A 48-character token becomes 12 groups of 4 joined by dashes.
     */
    fun display(value: String): String = normalize(value).chunked(4).joinToString("-")

    fun isValid(value: String): Boolean = normalize(value).matches(Regex("[0-9a-f]{48}"))
}
