/*
 * Derives a per-transfer AES key with ECDH on P-256 plus HKDF-SHA256, and encrypts or decrypts
 * artifact chunks with AES-GCM. receiver takes the sender's public key and a salt, generates a
 * fresh local key pair, and returns the local public key together with the derived 32-byte key.
 * encrypt and decrypt bind each chunk to its artifact id, offset and plaintext size through the
 * additional authenticated data, so a chunk presented at another offset or for another artifact
 * fails authentication. The String overloads check Base64 lengths before decoding and then hand
 * off to the byte-array overloads.
 */
package com.norrovel.android.peer

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object PeerArtifactCrypto {
    /**
     * HKDF info label; the same text also prefixes the AAD below.
     */
    private val info = "norrovel-artifact-v1".toByteArray(StandardCharsets.UTF_8)

    /**
     * publicKeyBytes is the X.509-encoded local public key to return to the sender; key is the
     * derived 32-byte AES key.
     */
    data class Receiver(val publicKeyBytes: ByteArray, val key: ByteArray) {
        val publicKey: String get() = Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP)
    }

    /**
     * These character bounds are looser than the byte checks that follow. For example, a 32-byte
     * salt encodes to 44 Base64 characters, which falls inside 40..48.
     */
    fun receiver(senderPublicKey: String, salt: String): Receiver {
        require(senderPublicKey.length in 80..512) { "invalid artifact sender key" }
        require(salt.length in 40..48) { "invalid artifact salt" }
        return receiver(
            Base64.decode(senderPublicKey, Base64.NO_WRAP),
            Base64.decode(salt, Base64.NO_WRAP),
        )
    }

    /**
     * The local key pair is new on every call, so each call yields a different public key and AES
     * key even for the same sender key and salt.
     */
    internal fun receiver(senderPublicKey: ByteArray, salt: ByteArray): Receiver {
        require(senderPublicKey.size in 80..256) { "invalid artifact sender key" }
        require(salt.size == 32) { "artifact salt must be 32 bytes" }
        val peer = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(senderPublicKey))
        val generator = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }
        val local = generator.generateKeyPair()
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(local.private)
            // doPhase with lastPhase true completes the two-party agreement, and generateSecret
            // returns the 32-byte shared secret.
            doPhase(peer, true)
            generateSecret()
        }
        val key = hkdf(shared, salt, info, 32)
        return Receiver(local.public.encoded, key)
    }

    fun decrypt(
        key: ByteArray,
        artifactId: String,
        offset: Long,
        plainBytes: Int,
        iv: String,
        ciphertext: String,
    ): ByteArray {
        // A 12-byte IV encodes to 16 Base64 characters.
        require(iv.length in 16..32) { "invalid artifact chunk IV" }
        // Caps the Base64 size before decoding at the plaintext plus the 16-byte GCM tag, times
        // 4/3, plus 12 characters of slack. For plainBytes 65536 the cap is 87414, while the real
        // encoding of 65552 bytes is 87404 characters.
        require(ciphertext.length <= ((plainBytes + 16) * 4 / 3) + 12) {
            "encrypted artifact chunk is too large"
        }
        return decrypt(
            key,
            artifactId,
            offset,
            plainBytes,
            Base64.decode(iv, Base64.NO_WRAP),
            Base64.decode(ciphertext, Base64.NO_WRAP),
        )
    }

    internal fun decrypt(
        key: ByteArray,
        artifactId: String,
        offset: Long,
        plainBytes: Int,
        ivBytes: ByteArray,
        ciphertext: ByteArray,
    ): ByteArray {
        require(ivBytes.size == 12) { "artifact chunk IV must be 12 bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, ivBytes),
        )
        cipher.updateAAD(aad(artifactId, offset, plainBytes))
        // doFinal verifies the 128-bit tag and throws AEADBadTagException if the key, IV, AAD or
        // ciphertext do not match.
        val plaintext = cipher.doFinal(ciphertext)
        // Confirms the authenticated plaintext has exactly the declared length.
        require(plaintext.size == plainBytes) { "artifact chunk length mismatch" }
        return plaintext
    }

    fun encrypt(key: ByteArray, artifactId: String, offset: Long, plaintext: ByteArray): Map<String, Any> {
        require(plaintext.isNotEmpty()) { "artifact chunk is empty" }
        // Draws a fresh random 12-byte IV for each chunk, since reusing an IV under the same key
        // would break GCM.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ciphertext = encrypt(key, artifactId, offset, plaintext, iv)
        return mapOf(
            "iv" to Base64.encodeToString(iv, Base64.NO_WRAP),
            "ciphertext" to Base64.encodeToString(ciphertext, Base64.NO_WRAP),
            "plainBytes" to plaintext.size,
        )
    }

    internal fun encrypt(
        key: ByteArray,
        artifactId: String,
        offset: Long,
        plaintext: ByteArray,
        iv: ByteArray,
    ): ByteArray {
        require(iv.size == 12) { "artifact chunk IV must be 12 bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, iv),
        )
        cipher.updateAAD(aad(artifactId, offset, plaintext.size))
        // The output is the ciphertext followed by the 16-byte tag, so it is plaintext.size + 16
        // bytes long.
        return cipher.doFinal(plaintext)
    }

    // Binds each chunk to its artifact, position and size.
    private fun aad(artifactId: String, offset: Long, plainBytes: Int): ByteArray =
        "norrovel-artifact-v1:$artifactId:$offset:$plainBytes".toByteArray(StandardCharsets.UTF_8)

    // HKDF with HMAC-SHA256: extract with the salt, then expand with info and a counter.
    private fun hkdf(input: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // Extract step: the salt is the HMAC key and the ECDH secret is the message.
        val pseudorandomKey = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(salt, "HmacSHA256"))
            doFinal(input)
        }
        val output = ByteArray(length)
        var previous = ByteArray(0)
        var written = 0
        var counter = 1
        // Each round yields 32 bytes, so for length 32 the loop runs once with counter 1 and takes
        // all 32 bytes.
        while (written < length) {
            previous = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(pseudorandomKey, "HmacSHA256"))
                update(previous)
                update(info)
                // The counter is a single byte, starting at 1 as HKDF defines it.
                update(counter.toByte())
                doFinal()
            }
            val take = minOf(previous.size, length - written)
            // Copies previous[0, take) into output starting at index written.
            previous.copyInto(output, written, endIndex = take)
            written += take
            counter += 1
        }
        return output
    }
}
