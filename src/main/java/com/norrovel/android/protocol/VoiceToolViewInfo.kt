/*
 * Builds a voice tool result view from an untyped map. It needs a supported kind and a title, and
 * keeps at most eight item rows that VoiceToolViewItemInfo.fromMap accepts.
 */
package com.norrovel.android.protocol

/** Presentation model for a voice tool result: a kind, a title and up to 8 items. */
data class VoiceToolViewInfo(
    val kind: String,
    val title: String,
    val items: List<VoiceToolViewItemInfo>,
) {
    companion object {
        private val supportedKinds = setOf(
            "agent_list",
            "completion_list",
            "task_list",
            "agent",
            "receipt",
        )

        fun fromMap(map: Map<String, Any?>): VoiceToolViewInfo? {
            val kind = map.boundedString("kind", 32)?.takeIf { it in supportedKinds } ?: return null
            val title = map.boundedString("title", 160) ?: return null
            val itemsList = map["items"] as? List<*>
            // Rows are cut to 8 before filtering, so 2 rejected rows among the first 8 leave 6
            // items even if later rows were valid. A missing list gives an empty list.
            val items = itemsList?.take(8)?.mapNotNull { row ->
                @Suppress("UNCHECKED_CAST")
                (row as? Map<String, Any?>)?.let(VoiceToolViewItemInfo::fromMap)
            }.orEmpty()
            return VoiceToolViewInfo(kind = kind, title = title, items = items)
        }
    }
}
