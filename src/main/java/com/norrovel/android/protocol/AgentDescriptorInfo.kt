/*
 * Builds an agent descriptor from a loosely typed map. It returns null when boundedString yields
 * nothing for agentId, name, runtime or purpose, or when runtime is not in the fixed runtime set.
 * Capabilities are checked against an allow-list and capped, and defaultWorkspace stays optional.
 */
package com.norrovel.android.protocol

data class AgentDescriptorInfo(
    val agentId: String,
    val name: String,
    val runtime: String,
    val purpose: String,
    val capabilities: List<String>,
    val defaultWorkspace: String? = null,
) {
    companion object {
        private val runtimes = setOf("codex", "claude", "shell", "custom")

        private val supportedCapabilities = setOf(
            "coding",
            "research",
            "design",
            "writing",
            "data",
            "browser",
            "terminal",
            "files",
        )

        fun fromMap(map: Map<String, Any?>): AgentDescriptorInfo? {
            val agentId = map.boundedString("agentId", maxLength = 128) ?: return null
            val name = map.boundedString("name", maxLength = 160) ?: return null
            // A value such as "python" passes boundedString, but takeIf turns it into null, so the
            // whole descriptor is rejected.
            val runtime = map.boundedString("runtime", maxLength = 32)?.takeIf(runtimes::contains) ?: return null
            val purpose = map.boundedString("purpose", maxLength = 500) ?: return null
            // Non-strings and unknown names are dropped before take(8), so at most eight supported
            // capabilities remain, in input order. A missing or non-list value gives an empty list
            // instead of failing.
            val capabilities = (map["capabilities"] as? List<*>)
                ?.filterIsInstance<String>()
                ?.filter { it in supportedCapabilities }
                ?.take(8)
                ?: emptyList()
            return AgentDescriptorInfo(
                agentId = agentId,
                name = name,
                runtime = runtime,
                purpose = purpose,
                capabilities = capabilities,
                defaultWorkspace = map.boundedString("defaultWorkspace", maxLength = 1_024),
            )
        }
    }
}
