/*
 * Turns an untyped map into a tool descriptor. The whole descriptor is rejected if any field fails
 * boundedString, or if category, execution or approval falls outside its fixed allowed set.
 */
package com.norrovel.android.protocol

data class BrainToolDescriptorInfo(
    val name: String,
    val label: String,
    val description: String,
    val category: String,
    val execution: String,
    val approval: String,
) {
    companion object {
        /**
         * Matching against these sets is exact and case-sensitive, so a category of "Web" makes
         * fromMap return null.
         */
        private val categories = setOf("context", "web", "files", "device", "agent")
        private val executions = setOf("direct", "worker")
        private val approvals = setOf("none", "device")

        /**
         * Returns null at the first field that fails, so no partially filled descriptor is ever
         * built.
         */
        fun fromMap(map: Map<String, Any?>): BrainToolDescriptorInfo? {
            val name = map.boundedString("name", 128) ?: return null
            val label = map.boundedString("label", 160) ?: return null
            val description = map.boundedString("description", 1_000) ?: return null
            val category = map.boundedString("category", 32)?.takeIf { it in categories } ?: return null
            val execution = map.boundedString("execution", 32)?.takeIf { it in executions } ?: return null
            val approval = map.boundedString("approval", 32)?.takeIf { it in approvals } ?: return null
            return BrainToolDescriptorInfo(name, label, description, category, execution, approval)
        }
    }
}
