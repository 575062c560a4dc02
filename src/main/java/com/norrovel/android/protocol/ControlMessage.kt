/*
 * Wraps a decoded control message as a type tag plus a loosely typed field map, and reads it
 * through typed getters. Scalar getters cast one field and return null when it is absent or of
 * another type, so a caller cannot tell a missing field from a malformed one. List getters read
 * one named field, cap its length with take or takeLast, and then turn each element into an info
 * object through that type's fromMap. They skip elements that are not maps or for which fromMap
 * yields null. Single-object getters do the same for one nested map, and only hostNetworkPolicy
 * checks the type tag.
 */
package com.norrovel.android.protocol

data class ControlMessage(
  val type: String,
  val fields: Map<String, Any?>,
) {
  fun string(name: String): String? = fields[name] as? String
  /**
   * Accepts any Number, and toInt truncates, so 3.9 becomes 3; a Long outside the Int range wraps
   * instead of failing.
   */
  fun int(name: String): Int? = (fields[name] as? Number)?.toInt()
  fun boolean(name: String): Boolean? = fields[name] as? Boolean
  fun bytes(name: String): ByteArray? = fields[name] as? ByteArray
  fun hostNetworkPolicy(): HostNetworkPolicyInfo? {
    // Only this message type carries a policy result. Missing flags default to false, and a
    // missing policy string still reaches fromWire as null.
    if (type != "network_policy_result") return null
    return HostNetworkPolicyInfo(
      policy = HostNetworkPolicy.fromWire(string("policy")),
      changed = boolean("changed") ?: false,
      proxyDetected = boolean("proxyDetected") ?: false
    )
  }
  /**
   * Non-string elements are dropped rather than failing, so ["a", 1, "b"] gives ["a", "b"]; a
   * missing or non-list field gives an empty list.
   */
  fun stringList(name: String): List<String> = (fields[name] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

  @Suppress("UNCHECKED_CAST")
  fun sessions(): List<SessionInfo> {
    val raw = fields["sessions"] as? List<*> ?: return emptyList()
    // The Map cast is unchecked, so a map with non-string keys still reaches fromMap; a missing or
    // non-list field gives an empty list.
    return raw.mapNotNull { (it as? Map<String, Any?>)?.let(SessionInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun hosts(): List<HostInfo> {
    val raw = fields["hosts"] as? List<*> ?: return emptyList()
    return raw.mapNotNull { (it as? Map<String, Any?>)?.let(HostInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun agentRegistry(): List<AgentDescriptorInfo> {
    val raw = fields["agentRegistry"] as? List<*> ?: return emptyList()
    // The cap applies before filtering, so if 5 of the first 100 entries are not maps, only 95
    // items come back even when more follow.
    return raw.take(100).mapNotNull { (it as? Map<String, Any?>)?.let(AgentDescriptorInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainMessages(): List<BrainMessageInfo> {
    val raw = fields["messages"] as? List<*> ?: return emptyList()
    return raw.mapNotNull { (it as? Map<String, Any?>)?.let(BrainMessageInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainTasks(): List<BrainTaskInfo> {
    val raw = fields["tasks"] as? List<*> ?: return emptyList()
    return raw.mapNotNull { (it as? Map<String, Any?>)?.let(BrainTaskInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainToolResults(): List<BrainToolResultInfo> {
    val raw = fields["toolResults"] as? List<*> ?: return emptyList()
    // takeLast keeps the tail, so 150 entries are cut to indices 50 to 149 before non-map entries
    // are dropped.
    return raw.takeLast(100).mapNotNull { (it as? Map<String, Any?>)?.let(BrainToolResultInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainRouteDecisions(): List<BrainRouteDecisionInfo> {
    val raw = fields["routeDecisions"] as? List<*> ?: return emptyList()
    return raw.takeLast(100).mapNotNull { (it as? Map<String, Any?>)?.let(BrainRouteDecisionInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainRunEvents(): List<BrainRunEventInfo> {
    val raw = fields["runEvents"] as? List<*> ?: return emptyList()
    // Keeps at most the last 300 entries, in their original order.
    return raw.takeLast(300).mapNotNull { (it as? Map<String, Any?>)?.let(BrainRunEventInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainDeliverables(): List<BrainDeliverableInfo> {
    val raw = fields["deliverables"] as? List<*> ?: return emptyList()
    return raw.takeLast(100).mapNotNull { (it as? Map<String, Any?>)?.let(BrainDeliverableInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainToolCatalog(): List<BrainToolDescriptorInfo> {
    val raw = fields["toolCatalog"] as? List<*> ?: return emptyList()
    // Unlike the takeLast getters, this keeps the first 32 entries and drops the rest.
    return raw.take(32).mapNotNull { (it as? Map<String, Any?>)?.let(BrainToolDescriptorInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainExecutionEvents(): List<ExecutionForkEventInfo> {
    val raw = fields["executionEvents"] as? List<*> ?: return emptyList()
    return raw.takeLast(300).mapNotNull { (it as? Map<String, Any?>)?.let(ExecutionForkEventInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainExecutionEvent(): ExecutionForkEventInfo? =
    (fields["event"] as? Map<String, Any?>)?.let(ExecutionForkEventInfo::fromMap)

  @Suppress("UNCHECKED_CAST")
  fun brainHistory(): List<BrainConversationSummaryInfo> {
    val raw = fields["history"] as? List<*> ?: return emptyList()
    // Only the last 30 history entries are kept.
    return raw.takeLast(30).mapNotNull { (it as? Map<String, Any?>)?.let(BrainConversationSummaryInfo::fromMap) }
  }

  @Suppress("UNCHECKED_CAST")
  fun brainHistoryConversation(): BrainConversationHistoryInfo? =
    (fields["conversation"] as? Map<String, Any?>)?.let(BrainConversationHistoryInfo::fromMap)

  @Suppress("UNCHECKED_CAST")
  fun voiceUsage(): VoiceUsageInfo? =
    (fields["voiceUsage"] as? Map<String, Any?>)?.let(VoiceUsageInfo::fromMap)

  @Suppress("UNCHECKED_CAST")
  fun voiceToolView(): VoiceToolViewInfo? =
    (fields["view"] as? Map<String, Any?>)?.let(VoiceToolViewInfo::fromMap)

  @Suppress("UNCHECKED_CAST")
  fun reviewSnapshot(): ReviewSnapshotInfo? =
    (fields["snapshot"] as? Map<String, Any?>)?.let(ReviewSnapshotInfo::fromMap)
}
