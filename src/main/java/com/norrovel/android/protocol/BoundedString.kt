package com.norrovel.android.protocol

/**
 * The string under key, or null when it is absent, not a string or longer than maxLength.
 */
fun boundedString(map: Map<*, *>, key: String, maxLength: Int): String? =
  (map[key] as? String)?.takeIf { it.length <= maxLength }

@JvmName("boundedStringExtension")
fun Map<String, *>.boundedString(key: String, maxLength: Int): String? =
  boundedString(this, key, maxLength)
