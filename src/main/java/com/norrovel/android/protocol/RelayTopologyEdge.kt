package com.norrovel.android.protocol

/** An edge of the relay's star topology, from a node to the relay. */
data class RelayTopologyEdge(
    val from: String,
    val to: String,
)
