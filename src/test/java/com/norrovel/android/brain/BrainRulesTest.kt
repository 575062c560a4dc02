/*
 * Unit tests of brain-screen rules that run without an Android runtime. They cover when a snapshot
 * completes a pending request, how timeline items and per-fork execution traces are built and
 * ordered, when the timeline follows the newest item, which silent fork counts as active, and how
 * BrainEntryContext holds a source session id. Small builders make protocol records in which only
 * ids, roles, times and a few event fields vary.
 */
package com.norrovel.android.brain

import com.norrovel.android.protocol.BrainDeliverableInfo
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.BrainTaskInfo
import com.norrovel.android.protocol.BrainToolResultInfo
import com.norrovel.android.protocol.ExecutionForkEventInfo
import com.norrovel.android.protocol.VoiceToolViewInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BrainRulesTest {
  /**
   * A message whose time defaults to 0 and whose text is always "text".
   */
  private fun message(id: String, role: String, at: Long = 0) = BrainMessageInfo(id, role, "text", at)
  /**
   * The task id is "t-" plus the request id, and both of the task's times are at.
   */
  private fun task(requestId: String, at: Long = 0) = BrainTaskInfo("t-$requestId", requestId, "run", "shell", "dispatched", at, at)
  /**
   * The event id is fork-at and the request id is "r-" plus the fork. Fields that are not passed
   * stay null.
   */
  private fun event(fork: String, phase: String, at: Long, callId: String? = null, tool: String? = null, summary: String? = null, model: String? = null, workflow: String? = null) =
    ExecutionForkEventInfo("$fork-$at", fork, "r-$fork", phase, at, model, null, callId, tool, summary, workflow)

  @Test
  fun snapshotCompletesRequestByItsTaskOrItsBrainReply() {
    // r1 is completed by its own task, or by a message with id "r1-brain" whose role is "brain".
    assertTrue(snapshotCompletesPendingRequest("r1", emptyList(), listOf(task("r1"))))
    assertTrue(snapshotCompletesPendingRequest("r1", listOf(message("r1-brain", "brain")), emptyList()))
    // A user message under the reply's id, or another request's reply or task, does not count.
    assertFalse(snapshotCompletesPendingRequest("r1", listOf(message("r1-brain", "user"), message("r2-brain", "brain")), listOf(task("r2"))))
  }

  @Test
  fun timelineOrdersByTimeThenKindAndTracesOneRowPerFork() {
    // The events are listed out of order. Traces come out ordered by fork, f1 (started at 10)
    // before f2 (started at 30), each with its tool steps keyed by callId.
    val events = listOf(
      event("f2", "fork_started", 30),
      event("f1", "tool_completed", 12, "c1", "agent_list", "2 sessions"),
      event("f1", "fork_started", 10, model = "m1", workflow = "silent"),
      event("f1", "tool_started", 11, "c1", "agent_list"),
      event("f1", "tool_started", 13, "c2", "run_command"),
      event("f1", "fork_completed", 14),
    )
    val traces = buildBrainExecutionTraces(events)
    assertEquals(listOf("f1", "f2"), traces.map { it.forkId })
    // f1's trace carries its start time 10 and its last phase, fork_completed. The completed step
    // keeps its summary, and the step that only started shows the tool name as its summary.
    assertEquals(
      BrainExecutionTrace("f1", "m1", "fork_completed", 10, listOf(
        BrainExecutionToolStep("c1", "agent_list", "tool_completed", "2 sessions"),
        BrainExecutionToolStep("c2", "run_command", "tool_started", "run_command"),
      )),
      traces[0],
    )
    // No event names a model: the fallback name.
    assertEquals("qwen3.8-flash", traces[1].model)

    val tool = BrainToolResultInfo("x", "r", "c", "agent_list", 5, VoiceToolViewInfo("agent_list", "Sessions", emptyList()))
    val deliverable = BrainDeliverableInfo("d", "f1", "link", "Link", 5, url = "https://example.org")
    // Items at time 5 (message m1, tool x, deliverable d, task t-r) keep that kind order. They are
    // followed by execution f1 at 10, message m2 at 20 and execution f2 at 30.
    val items = buildBrainTimelineItems(listOf(message("m2", "brain", 20), message("m1", "user", 5)), listOf(task("r", 5)), listOf(tool), listOf(deliverable), events)
    assertEquals(
      listOf("message:m1", "tool:x", "deliverable:d", "task:t-r", "execution:f1", "message:m2", "execution:f2"),
      items.map { it.stableId },
    )
  }

  @Test
  fun timelineFollowsTheLatestItemOnlyOnFirstLoadOrAtTheBottom() {
    // On first load the timeline always follows. Otherwise it follows only when it was at the
    // bottom and the last item's id changed.
    assertTrue(shouldFollowLatestTimelineItem(firstLoad = true, wasAtBottom = false, previousLastId = "a", currentLastId = "a"))
    assertTrue(shouldFollowLatestTimelineItem(firstLoad = false, wasAtBottom = true, previousLastId = "a", currentLastId = "b"))
    assertFalse(shouldFollowLatestTimelineItem(firstLoad = false, wasAtBottom = true, previousLastId = "a", currentLastId = "a"))
    assertFalse(shouldFollowLatestTimelineItem(firstLoad = false, wasAtBottom = false, previousLastId = "a", currentLastId = "b"))
  }

  @Test
  fun activeSilentRequestIsTheNewestUnfinishedSilentFork() {
    val events = listOf(
      event("f1", "fork_started", 1, workflow = "silent"),
      event("f2", "fork_started", 2),
      event("f3", "fork_started", 3, workflow = "silent"),
      event("f3", "fork_completed", 4),
    )
    // f2 is not silent and f3 has completed, so the newest unfinished silent fork is f1, given by
    // its request id "r-f1". Once f1 is cancelled there is none.
    assertEquals("r-f1", SilentModePolicy.activeRequest(events))
    assertNull(SilentModePolicy.activeRequest(events + event("f1", "fork_cancelled", 5)))
  }

  @Test
  fun entryContextKeepsTheSourceSessionUntilConsumed() {
    val context = BrainEntryContext()
    val fields = mutableListOf<Pair<String, Any?>>()
    // With nothing held, appendTo adds no field.
    context.appendTo(fields)
    assertEquals(emptyList<Pair<String, Any?>>(), fields)
    // The held id is trimmed, so "  s1  " is kept as "s1".
    context.accept("  s1  ", false)
    // A blank id leaves the held one; a clear request without an id drops it.
    context.accept(" ", false)
    context.appendTo(fields)
    assertEquals(listOf("sourceSessionId" to "s1"), fields)
    context.accept(null, true)
    assertNull(context.sourceSessionId)
    // A 300-character id is cut to 256.
    context.accept("x".repeat(300), true)
    assertEquals(256, context.sourceSessionId?.length)
    // consume drops the held id.
    context.consume()
    assertNull(context.sourceSessionId)
  }
}
