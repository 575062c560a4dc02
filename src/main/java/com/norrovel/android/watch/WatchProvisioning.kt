/*
 * Holds the connection and audio settings a watch needs and converts them to and from a
 * MessagePack map. current builds an instance from ConnectionSettings with the default sample
 * rates. encode always writes version 1 and the pcm_s16le encoding tag. decode rejects any map
 * whose version or encoding differ, then rebuilds the fields and fills the optional ones with
 * defaults. Both current and decode accept an ATT MTU only from 23 through 517.
 */
package com.norrovel.android.watch

import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.protocol.MessagePackCodec
import java.io.IOException

data class WatchProvisioning(
    val relayUrl: String,
    val hostId: String,
    val secret: String,
    val tlsFingerprint: String,
    val profileKey: String,
    val transport: WatchTransport,
    val inputSampleRate: Int = INPUT_SAMPLE_RATE,
    val outputSampleRate: Int = OUTPUT_SAMPLE_RATE,
    val negotiatedAttMtu: Int = DEFAULT_ATT_MTU
) {
    /**
     * The constant version and voiceEncoding written here are exactly the values decode requires,
     * and linkedMapOf keeps the keys in the listed order.
     */
    fun encode(): ByteArray = MessagePackCodec.packMap(linkedMapOf(
        "version" to 1,
        "relayUrl" to relayUrl,
        "hostId" to hostId,
        "secret" to secret,
        "tlsFingerprint" to tlsFingerprint,
        "profileKey" to profileKey,
        "transport" to transport.wireName,
        "voiceEncoding" to "pcm_s16le",
        "inputSampleRate" to inputSampleRate,
        "outputSampleRate" to outputSampleRate,
        "attMtu" to negotiatedAttMtu
    ))

    companion object {
        const val INPUT_SAMPLE_RATE = 16_000
        const val OUTPUT_SAMPLE_RATE = 24_000
        const val DEFAULT_ATT_MTU = 23
        // Sample rates are left at their defaults. An MTU of 517 passes the range check, while 518
        // throws IllegalArgumentException without a message.
        fun current(
            settings: ConnectionSettings,
            transport: WatchTransport,
            negotiatedAttMtu: Int = DEFAULT_ATT_MTU
        ): WatchProvisioning = WatchProvisioning(
            relayUrl = settings.relayUrl,
            hostId = settings.hostId,
            secret = settings.secret,
            tlsFingerprint = settings.normalizedFingerprint,
            profileKey = settings.profileKey,
            transport = transport,
            negotiatedAttMtu = negotiatedAttMtu.also { require(it in 23 until 518) }
        )
        @Throws(IOException::class)
        fun decode(bytes: ByteArray): WatchProvisioning {
            val value = MessagePackCodec.unpackMap(bytes)
            // Casting to Number lets an integer version of any width compare equal to 1.
            val version = (value["version"] as? Number)?.toInt()
            require(version == 1) { "unsupported provisioning version" }
            require(value["voiceEncoding"] == "pcm_s16le") { "unsupported watch voice encoding" }
            return WatchProvisioning(
                relayUrl = value["relayUrl"] as? String ?: error("missing relay URL"),
                hostId = value["hostId"] as? String ?: error("missing host ID"),
                secret = value["secret"] as? String ?: error("missing secret"),
                tlsFingerprint = value["tlsFingerprint"] as? String ?: "",
                profileKey = value["profileKey"] as? String ?: error("missing profile key"),
                transport = WatchTransport.fromWireName(value["transport"] as? String),
                inputSampleRate = (value["inputSampleRate"] as? Number)?.toInt() ?: INPUT_SAMPLE_RATE,
                outputSampleRate = (value["outputSampleRate"] as? Number)?.toInt() ?: OUTPUT_SAMPLE_RATE,
                negotiatedAttMtu = ((value["attMtu"] as? Number)?.toInt() ?: DEFAULT_ATT_MTU).also {
                    require(it in 23 until 518) { "invalid watch ATT MTU" }
                }
            )
        }
    }
}
