/*
 * Converts control maps to and from MessagePack bytes. packMap walks the value tree recursively
 * through pack. unpackMap reads one value, requires it to be a map, and rebuilds Kotlin values
 * through convert. Both directions demand string map keys and throw IllegalArgumentException on
 * other keys and on unsupported value types.
 */
package com.norrovel.android.protocol

import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker
import org.msgpack.value.Value

/**
 * MessagePack for control maps. ByteArray goes out as bin and String as str, so binary payloads
 * come back as ByteArray and text as String. Integers come back as Int when they fit, else Long,
 * and floats as Double; readers take numbers through Number.
 */
object MessagePackCodec {
  /**
   * toByteArray runs inside use, so the result is taken before the packer is closed.
   */
  fun packMap(fields: Map<String, Any?>): ByteArray =
    MessagePack.newDefaultBufferPacker().use { packer ->
      pack(packer, fields)
      packer.toByteArray()
    }

  fun unpackMap(bytes: ByteArray): Map<String, Any?> =
    MessagePack.newDefaultUnpacker(bytes).use { unpacker ->
      val value = unpacker.unpackValue()
      // A top-level array or scalar is refused here, so the unchecked cast below only ever sees a
      // map.
      require(value.isMapValue) { "MessagePack value is not a map" }
      @Suppress("UNCHECKED_CAST")
      convert(value) as Map<String, Any?>
    }

  private fun pack(packer: MessagePacker, value: Any?) {
    when (value) {
      null -> packer.packNil()
      is Boolean -> packer.packBoolean(value)
      is Byte, is Short, is Int, is Long -> packer.packLong((value as Number).toLong())
      is Float -> packer.packFloat(value)
      is Double -> packer.packDouble(value)
      is String -> packer.packString(value)
      is ByteArray -> {
        // The length header goes first and the raw bytes follow it, so the reader sees a bin value
        // and convert returns a ByteArray.
        packer.packBinaryHeader(value.size)
        packer.writePayload(value)
      }
      is Map<*, *> -> {
        packer.packMapHeader(value.size)
        value.forEach { (key, item) ->
          require(key is String) { "MessagePack map keys must be strings" }
          packer.packString(key)
          pack(packer, item)
        }
      }
      is Collection<*> -> {
        // Any Collection, Sets included, is written as an array and comes back as a List.
        packer.packArrayHeader(value.size)
        value.forEach { pack(packer, it) }
      }
      else -> throw IllegalArgumentException("Cannot pack ${value.javaClass.name}")
    }
  }

  private fun convert(value: Value): Any? = when {
    value.isNilValue -> null
    value.isBooleanValue -> value.asBooleanValue().boolean
    // Every integer was packed through packLong but is narrowed on the way back: 5 becomes Int,
    // 2^40 becomes Long, and a value above Long.MAX_VALUE becomes BigInteger.
    value.isIntegerValue -> value.asIntegerValue().let {
      when {
        it.isInIntRange -> it.toInt()
        it.isInLongRange -> it.toLong()
        else -> it.toBigInteger()
      }
    }
    // Floats always widen to Double, so a packed Float comes back as Double.
    value.isFloatValue -> value.asFloatValue().toDouble()
    value.isStringValue -> value.asStringValue().asString()
    value.isBinaryValue -> value.asBinaryValue().asByteArray()
    value.isArrayValue -> value.asArrayValue().list().map(::convert)
    // LinkedHashMap keeps keys in the order they appear on the wire.
    value.isMapValue -> LinkedHashMap<String, Any?>().apply {
      value.asMapValue().map().forEach { (key, item) ->
        require(key.isStringValue) { "MessagePack map keys must be strings" }
        put(key.asStringValue().asString(), convert(item))
      }
    }
    else -> throw IllegalArgumentException("Unsupported MessagePack value ${value.valueType}")
  }
}
