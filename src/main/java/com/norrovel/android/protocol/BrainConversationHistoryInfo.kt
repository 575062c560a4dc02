/*
 * Assembles a conversation's history. The summary is parsed from the same top-level map, and each
 * collection key is read as a list of maps, with every entry converted by its element type's
 * fromMap. Only the summary is required: a missing or non-list collection becomes empty.
 */
package com.norrovel.android.protocol

data class BrainConversationHistoryInfo(
    val summary: BrainConversationSummaryInfo,
    val messages: List<BrainMessageInfo>,
    val tasks: List<BrainTaskInfo>,
    val toolResults: List<BrainToolResultInfo>,
    val routeDecisions: List<BrainRouteDecisionInfo>,
    val runEvents: List<BrainRunEventInfo>,
    val deliverables: List<BrainDeliverableInfo>,
    val executionEvents: List<ExecutionForkEventInfo>,
) {
    companion object {
        /**
         * Returns null only when BrainConversationSummaryInfo.fromMap does; the collections can
         * never make parsing fail.
         */
        fun fromMap(map: Map<String, Any?>): BrainConversationHistoryInfo? {
            val summary = BrainConversationSummaryInfo.fromMap(map) ?: return null
            return BrainConversationHistoryInfo(
                summary = summary,
                messages = (map["messages"] as? List<*>)
                    ?.takeLast(200)
                    ?.mapNotNull { item -> (item as? Map<String, Any?>)?.let(BrainMessageInfo::fromMap) }
                    ?: emptyList(),
                tasks = (map["tasks"] as? List<*>)
                    ?.takeLast(100)
                    ?.mapNotNull { item -> (item as? Map<String, Any?>)?.let(BrainTaskInfo::fromMap) }
                    ?: emptyList(),
                toolResults = (map["toolResults"] as? List<*>)
                    ?.takeLast(100)
                    ?.mapNotNull { item -> (item as? Map<String, Any?>)?.let(BrainToolResultInfo::fromMap) }
                    ?: emptyList(),
                routeDecisions = (map["routeDecisions"] as? List<*>)
                    ?.takeLast(100)
                    ?.mapNotNull { item -> (item as? Map<String, Any?>)?.let(BrainRouteDecisionInfo::fromMap) }
                    ?: emptyList(),
                runEvents = (map["runEvents"] as? List<*>)
                    ?.takeLast(300)
                    ?.mapNotNull { item -> (item as? Map<String, Any?>)?.let(BrainRunEventInfo::fromMap) }
                    ?: emptyList(),
                deliverables = (map["deliverables"] as? List<*>)
                    ?.takeLast(100)
                    ?.mapNotNull { item -> (item as? Map<String, Any?>)?.let(BrainDeliverableInfo::fromMap) }
                    ?: emptyList(),
                executionEvents = (map["executionEvents"] as? List<*>)
                    ?.takeLast(300)
                    ?.mapNotNull { item -> (item as? Map<String, Any?>)?.let(ExecutionForkEventInfo::fromMap) }
                    ?: emptyList(),
            )
        }
    }
}
