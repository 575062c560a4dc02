/*
 * Parses a relay topology from a loosely typed map and returns null rather than throwing on any
 * missing field, wrong type or broken rule. The accepted shape is a star: exactly one relay node,
 * and one edge from each other node to it. Nodes are checked first, because the edge checks need
 * the set of node ids.
 */
package com.norrovel.android.protocol

data class RelayTopologyInfo(
    val relayId: String,
    val selfNodeId: String,
    val selectedHostId: String?,
    val generatedAt: Long,
    val nodes: List<RelayTopologyNode>,
    val edges: List<RelayTopologyEdge>,
    val truncated: Boolean,
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): RelayTopologyInfo? {
            val relayId = map["relayId"] as? String ?: return null
            val selfNodeId = map["selfNodeId"] as? String ?: return null
            val selectedHostId = map["selectedHostId"] as? String
            val generatedAt = (map["generatedAt"] as? Number)?.toLong() ?: return null
            val nodeItems = map["nodes"] as? List<*> ?: return null
            // The topology needs 1 to 128 nodes. A missing selectedHostId counts as length 0 and
            // passes.
            if (nodeItems.size !in 1..128 || generatedAt < 0 || (selectedHostId?.length ?: 0) > 128) return null
            val nodes = nodeItems.map {
                // The return null calls inside this inline map lambda return from fromMap itself,
                // so one bad node rejects the whole topology.
                val item = it as? Map<String, Any?> ?: return null
                val id = item["id"] as? String ?: return null
                val role = item["role"] as? String ?: return null
                val name = item["name"] as? String ?: return null
                val hostId = item["hostId"] as? String
                val connections = (item["connections"] as? Number)?.toLong() ?: return null
                if (id.length !in 1..256 || role !in listOf("relay", "host", "client") || name.length > 96 ||
                    (hostId?.length ?: 0) > 128 || connections !in 1L..1_000_000L
                ) {
                    return null
                }
                // connections is already bounded to 1..1,000,000, so toInt cannot overflow.
                RelayTopologyNode(id, role, name, hostId, connections.toInt())
            }
            val nodeIds = nodes.map { it.id }.toSet()
            // Node ids must be unique, selfNodeId must name a node, and relayId must be the only
            // node whose role is relay.
            if (nodeIds.size != nodes.size || selfNodeId !in nodeIds || nodes.filter { it.role == "relay" }.map { it.id } != listOf(relayId)) {
                return null
            }
            val edgeItems = map["edges"] as? List<*> ?: return null
            // A star over n nodes has n - 1 edges, so 5 nodes need exactly 4.
            if (edgeItems.size != nodes.size - 1) return null
            val edges = edgeItems.map {
                val item = it as? Map<String, Any?> ?: return null
                val from = item["from"] as? String ?: return null
                val to = item["to"] as? String ?: return null
                // Each edge must run from a known non-relay node to the relay.
                if (to != relayId || from == relayId || from !in nodeIds) return null
                RelayTopologyEdge(from, to)
            }
            // Distinct sources, together with the n - 1 count, give each non-relay node exactly
            // one edge.
            if (edges.map { it.from }.toSet().size != edges.size) return null
            val truncated = map["truncated"] as? Boolean ?: return null
            return RelayTopologyInfo(relayId, selfNodeId, selectedHostId, generatedAt, nodes, edges, truncated)
        }
    }
}
