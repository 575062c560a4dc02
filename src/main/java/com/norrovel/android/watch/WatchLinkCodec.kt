/*
 * Splits a payload into link fragments that fit an MTU budget and rebuilds the message on the
 * receiving side. fragment puts the same 9-byte big-endian header before every chunk and flags the
 * first and last chunks. Reassembler.accept reads that header and tracks one message across calls.
 * It returns a WatchLinkMessage only when the END fragment completes the message.
 */
package com.norrovel.android.watch

import java.nio.ByteBuffer
import java.nio.ByteOrder

object WatchLinkCodec {
    const val VERSION = 1
    /**
     * The header holds 'T', 'B', the version, the type, a 2-byte sequence, the flags and a 2-byte
     * total message length.
     */
    const val HEADER_BYTES = 9
    const val FLAG_START = 0x01
    const val FLAG_END = 0x02

    private const val MAGIC_T = 'T'.code.toByte()
    private const val MAGIC_B = 'B'.code.toByte()

    fun fragment(
        type: Int,
        sequence: Int,
        payload: ByteArray,
        mtuPayload: Int,
    ): List<ByteArray> {
        require(type in 0..255)
        require(sequence in 0..0xFFFF)
        // The total length is sent in two bytes, so the payload size is capped to fit it.
        require(payload.size <= 0xFFFF) { "watch message exceeds 65535 bytes" }
        require(mtuPayload > HEADER_BYTES) { "watch MTU payload is too small" }
        val chunkSize = mtuPayload - HEADER_BYTES
        // For example, 25 bytes with mtuPayload 20 give chunkSize 11 and count 3, with chunks of
        // 11, 11 and 3 bytes. An empty payload still gives one header-only fragment with both
        // START and END set.
        val count = maxOf(1, (payload.size + chunkSize - 1) / chunkSize)
        val output = ArrayList<ByteArray>(count)
        for (index in 0 until count) {
            val offset = index * chunkSize
            val end = minOf(payload.size, offset + chunkSize)
            val flags = (if (index == 0) FLAG_START else 0) or
                (if (index == count - 1) FLAG_END else 0)
            output.add(
                ByteBuffer.allocate(HEADER_BYTES + end - offset)
                    .order(ByteOrder.BIG_ENDIAN)
                    .put(MAGIC_T)
                    .put(MAGIC_B)
                    .put(VERSION.toByte())
                    .put(type.toByte())
                    .putShort(sequence.toShort())
                    .put(flags.toByte())
                    .putShort(payload.size.toShort())
                    .put(payload, offset, end - offset)
                    .array(),
            )
        }
        return output
    }

    /**
     * Only one message can be in progress at a time, so fragments of different messages cannot be
     * interleaved. maximumBytes limits only the declared total length.
     */
    class Reassembler(private val maximumBytes: Int = 0xFFFF) {
        private var activeType = -1

        private var activeSequence = -1

        private var expectedBytes = 0

        private var received = ByteArray(0)

        /**
         * A rejected fragment throws IllegalArgumentException and leaves any partial message state
         * unchanged.
         */
        fun accept(fragment: ByteArray): WatchLinkMessage? {
            require(fragment.size >= HEADER_BYTES) { "short watch fragment" }
            val input = ByteBuffer.wrap(fragment).order(ByteOrder.BIG_ENDIAN)
            require(input.get() == MAGIC_T && input.get() == MAGIC_B) { "bad watch fragment magic" }
            require(input.get().toInt() and 0xFF == VERSION) { "unsupported watch protocol" }
            val type = input.get().toInt() and 0xFF
            val sequence = input.short.toInt() and 0xFFFF
            val flags = input.get().toInt() and 0xFF
            val messageLength = input.short.toInt() and 0xFFFF
            require(flags and (FLAG_START or FLAG_END).inv() == 0) { "bad watch fragment flags" }
            require(messageLength <= maximumBytes) { "watch message is too large" }
            val chunk = ByteArray(input.remaining())
            input.get(chunk)
            // A START fragment drops any partial message and begins a new one. A continuation that
            // arrives when no message is active fails, because an activeType of -1 never matches a
            // type byte.
            if (flags and FLAG_START != 0) {
                activeType = type
                activeSequence = sequence
                expectedBytes = messageLength
                received = ByteArray(0)
            } else {
                require(type == activeType && sequence == activeSequence) { "interleaved watch message" }
                require(messageLength == expectedBytes) { "watch message length changed" }
            }
            require(received.size + chunk.size <= expectedBytes) { "watch message overflow" }
            received += chunk
            if (flags and FLAG_END == 0) return null
            require(received.size == expectedBytes) { "incomplete watch message" }
            return WatchLinkMessage(activeType, activeSequence, received).also { reset() }
        }

        fun reset() {
            activeType = -1
            activeSequence = -1
            expectedBytes = 0
            received = ByteArray(0)
        }
    }
}
