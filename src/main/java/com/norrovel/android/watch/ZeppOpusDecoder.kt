/*
 * Turns a stream of length-prefixed Opus packets into 16 kHz mono 16-bit little-endian PCM, and
 * separately downmixes and resamples interleaved PCM16 to the same format. frameRanges reads each
 * 8-byte header to split the input into payload ranges. decodeFrames then feeds those ranges in
 * order to one decoder. Bad input and the size caps surface as IllegalArgumentException from
 * require.
 */
package com.norrovel.android.watch

import android.content.Context
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusPacketInfo
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ZeppOpusDecoder {
    private const val FRAME_HEADER_BYTES = 8
    /**
     * A header whose length is zero or above this cap ends the frame scan.
     */
    private const val MAX_PACKET_BYTES = 16_384
    /**
     * 1,920 samples is 120 ms at 16 kHz, so a packet claiming more is rejected before any buffer
     * is allocated.
     */
    private const val MAX_FRAME_SAMPLES = 1_920
    /**
     * 16,000 samples/s × 30 s × 2 bytes = 960,000 bytes, checked after each frame, so output can
     * exceed it by at most one frame before failing.
     */
    private const val MAX_DECODED_BYTES = 16_000 * 30 * 2

    fun decodeToPcm16Mono16k(
        context: Context,
        encoded: ByteArray,
    ): ByteArray = decodeFrames(encoded)

    internal fun decodeFrames(encoded: ByteArray): ByteArray {
        // One decoder serves every frame because Opus decoding carries state from earlier packets
        // into later ones.
        val decoder = OpusDecoder(TARGET_SAMPLE_RATE, TARGET_CHANNELS)
        val output = ByteArrayOutputStream()
        // Trailing bytes that don't form a valid frame are ignored here, but only once at least
        // one frame was read.
        for (frame in frameRanges(encoded, allowTrailingGarbage = true)) {
            val length = frame.last - frame.first + 1
            val samples = OpusPacketInfo.getNumSamples(
                decoder,
                encoded,
                frame.first,
                length,
            )
            // The sample count comes from the packet itself before decoding, so the PCM buffer is
            // sized exactly.
            require(samples in 1..MAX_FRAME_SAMPLES) { "Invalid Opus frame duration" }
            val pcm = ShortArray(samples)
            val decoded = decoder.decode(
                encoded,
                frame.first,
                length,
                pcm,
                0,
                samples,
                false,
            )
            require(decoded in 1..samples) { "Opus frame produced no audio" }
            // Write samples as 16-bit little-endian PCM.
            for (index in 0 until decoded) {
                val value = pcm[index].toInt()
                output.write(value and 0xff)
                // Example: the sample -2 (0xFFFE) is written as 0xFE then 0xFF.
                output.write(value ushr 8 and 0xff)
            }
            require(output.size() <= MAX_DECODED_BYTES) { "Decoded audio is too large" }
        }
        return output.toByteArray()
    }

    /**
     * Headers are read from offset 0. Bytes 0–3 give the payload length, bytes 4–7 are skipped,
     * and the payload follows. In strict mode any bad length or truncation throws. With
     * allowTrailingGarbage the scan stops quietly only after a frame was found. Empty input throws
     * through the final check.
     */
    internal fun frameRanges(
        encoded: ByteArray,
        allowTrailingGarbage: Boolean = false,
    ): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var offset = 0
        while (offset < encoded.size) {
            if (encoded.size - offset < FRAME_HEADER_BYTES) {
                require(allowTrailingGarbage && ranges.isNotEmpty()) { "Truncated Zepp Opus frame header" }
                break
            }
            // Each frame header starts with a big-endian 32-bit payload length.
            val length =
                ((encoded[offset].toLong() and 0xff) shl 24) or
                    ((encoded[offset + 1].toLong() and 0xff) shl 16) or
                    ((encoded[offset + 2].toLong() and 0xff) shl 8) or
                    (encoded[offset + 3].toLong() and 0xff)
            // The length is built as a Long, so a header of 0xFFFFFFFF stays positive and fails
            // this check instead of wrapping negative.
            if (length !in 1..MAX_PACKET_BYTES) {
                require(allowTrailingGarbage && ranges.isNotEmpty()) {
                    "Invalid Zepp Opus packet length at offset=$offset length=$length remaining=${encoded.size - offset}"
                }
                break
            }
            val start = offset + FRAME_HEADER_BYTES
            // Example: a header at offset 0 with length 100 gives the payload 8 until 108, and the
            // next header is read at 108.
            val endExclusive = start + length.toInt()
            if (endExclusive > encoded.size) {
                require(allowTrailingGarbage && ranges.isNotEmpty()) {
                    "Truncated Zepp Opus packet at offset=$offset length=$length remaining=${encoded.size - offset}"
                }
                break
            }
            ranges += start until endExclusive
            offset = endExclusive
        }
        require(ranges.isNotEmpty()) { "No Zepp Opus frames" }
        return ranges
    }

    /**
     * Averages the channels of each interleaved little-endian frame into one sample, then linearly
     * resamples to 16 kHz. The input must hold whole frames, and empty input returns an empty
     * array.
     */
    internal fun normalizePcm16(
        input: ByteArray,
        sampleRate: Int,
        channels: Int,
    ): ByteArray {
        require(sampleRate in 8_000..192_000 && channels in 1..8)
        require(input.size % (channels * 2) == 0)
        val frames = input.size / (channels * 2)
        if (frames == 0) return ByteArray(0)
        val mono = ShortArray(frames)
        val source = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN)
        for (frame in 0 until frames) {
            var sum = 0L
            repeat(channels) { sum += source.short.toLong() }
            // Long division truncates toward zero, so the samples 3 and -4 average to 0.
            mono[frame] = (sum / channels).coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toInt().toShort()
        }

        // Resample to the target rate by linear interpolation.
        val targetFrames = ((frames.toLong() * TARGET_SAMPLE_RATE) / sampleRate).toInt().coerceAtLeast(1)
        // targetFrames is frames × 16,000 / sampleRate, floored but at least 1. For example,
        // 48,000 frames at 48 kHz give 16,000.
        val result = ByteBuffer.allocate(targetFrames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (targetFrame in 0 until targetFrames) {
            val sourcePosition = targetFrame.toDouble() * sampleRate / TARGET_SAMPLE_RATE
            // Clamping left and right to the last frame holds the final sample flat instead of
            // reading past the array.
            val left = sourcePosition.toInt().coerceIn(0, frames - 1)
            val right = (left + 1).coerceAtMost(frames - 1)
            // Example at 8 kHz: target frame 3 maps to position 1.5, so the value lies halfway
            // between mono[1] and mono[2].
            val fraction = sourcePosition - left
            val value = mono[left] + (mono[right] - mono[left]) * fraction
            result.putShort(value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return result.array()
    }

    private const val TARGET_SAMPLE_RATE = 16_000
    private const val TARGET_CHANNELS = 1
}
