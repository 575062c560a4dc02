/*
 * Builds a host from a decoded map: hostId is required, and a blank name falls back to it.
 */
package com.norrovel.android.protocol

data class HostInfo(
  val hostId: String,
  val name: String,
) {
  companion object {
    fun fromMap(map: Map<String, Any?>): HostInfo? {
      val id = map["hostId"] as? String ?: return null
      return HostInfo(id, (map["name"] as? String).orEmpty().ifBlank { id })
    }
  }
}
