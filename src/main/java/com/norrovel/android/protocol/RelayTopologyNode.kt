/*
 * Holds one topology node's id, role, name, optional host id and connection count.
 */
package com.norrovel.android.protocol

data class RelayTopologyNode(
  val id: String,
  val role: String,
  val name: String,
  val hostId: String?,
  val connections: Int
)
