/*
 * Pairs a network policy with flags for change and proxy detection.
 */
package com.norrovel.android.protocol

data class HostNetworkPolicyInfo(
  val policy: HostNetworkPolicy,
  val changed: Boolean,
  val proxyDetected: Boolean,
)
