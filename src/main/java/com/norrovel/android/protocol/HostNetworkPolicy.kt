/*
 * Maps wire strings to network policies, falling back to SYSTEM for null or unknown values.
 */
package com.norrovel.android.protocol

enum class HostNetworkPolicy(val wireName: String) {
  SYSTEM("system"),
  DIRECT("direct");

  companion object {
    fun fromWire(value: String?): HostNetworkPolicy {
      return entries.firstOrNull { it.wireName == value } ?: SYSTEM
    }
  }
}
