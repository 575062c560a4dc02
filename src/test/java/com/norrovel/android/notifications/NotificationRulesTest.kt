/*
 * Unit-tests the pure notification rules. `AgentCompletionTracker` reports sessions that go from
 * working to done. `AgentStateAlertTracker` reports sessions that enter an alert status.
 * `CompletionNotificationRoute` builds request codes and chooses which saved connection a
 * notification reopens. Both trackers treat their first list as a baseline and compare each later
 * list against the one before it.
 */
package com.norrovel.android.notifications

import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.protocol.SessionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationRulesTest {
  /**
   * Fills in fixed size and position fields; only the ID, status and source change between cases,
   * with `herdr` as the default source.
   */
  private fun session(id: String, status: String?, source: String = "herdr") =
    SessionInfo(id, "codex", 80, 24, 0, 0, source = source, status = status)

  @Test
  fun completionIsOnlyAHerdrSessionGoingFromWorkingToDone() {
    val tracker = AgentCompletionTracker()
    // The first list is the baseline: a session already done raises nothing.
    assertTrue(tracker.update(listOf(session("a", "working"), session("b", "done"), session("p", "working", "pty"))).isEmpty())
    // `a` counts despite the uppercase DONE. The `pty` session and the never-seen `new` do not.
    val next = listOf(session("a", "DONE"), session("b", "done"), session("p", "done", "pty"), session("new", "done"))
    assertEquals(listOf("a"), tracker.update(next).map { it.sessionId })
    // The same list again raises nothing, since no session changed.
    assertTrue(tracker.update(next).isEmpty())
    // After reset the next list is a baseline again, so nothing is raised.
    tracker.reset()
    assertTrue(tracker.update(listOf(session("a", "working"))).isEmpty())
  }

  @Test
  fun stateAlertOnEnteringAnAlertStatus() {
    val tracker = AgentStateAlertTracker()
    assertTrue(tracker.update(listOf(session("a", "waiting"), session("b", "working"))).isEmpty())
    // `b` and `c` enter alert statuses; `a` was already waiting and `done` is not an alert.
    val alerts = tracker.update(
      listOf(session("a", "waiting"), session("b", "Blocked"), session("c", "error"), session("d", "done")),
      now = -5,
    )
    // Statuses are reported in lowercase: "Blocked" comes back as "blocked".
    assertEquals(listOf("b" to "blocked", "c" to "error"), alerts.map { it.session.sessionId to it.status })
    // The negative time given as `now` comes back as 0.
    assertEquals(0L, alerts[0].occurredAt)
    // Staying in a status raises nothing; leaving and coming back raises it again.
    assertTrue(tracker.update(listOf(session("a", "waiting"), session("b", "blocked"))).isEmpty())
    tracker.update(listOf(session("a", "working")))
    assertEquals(listOf("failed"), tracker.update(listOf(session("a", "failed"))).map { it.status })
  }

  @Test
  fun completionRouteKeysAndResolvesItsHost() {
    val current = ConnectionSettings("ws://relay", "home", "secret", "ab")
    val saved = ConnectionSettings("ws://other", "work", "work-secret", "")
    // Host "ab" with session "c" and host "a" with session "bc" must not share a request code, so
    // the code is not built by plain joining.
    assertNotEquals(CompletionNotificationRoute("ab", "c").requestCode, CompletionNotificationRoute("a", "bc").requestCode)
    // A saved host ID resolves to that saved connection, with its own relay and secret.
    assertEquals(saved, CompletionNotificationRoute("work", "s").resolve(current, listOf(saved)))
    // An empty host ID means the current connection.
    assertEquals(current, CompletionNotificationRoute("", "s").resolve(current, listOf(saved)))
    // An unknown host keeps the relay but drops the other host's credentials.
    assertEquals(current.copy(hostId = "lab", secret = "", tlsFingerprint = ""), CompletionNotificationRoute("lab", "s").resolve(current, listOf(saved)))
  }
}
