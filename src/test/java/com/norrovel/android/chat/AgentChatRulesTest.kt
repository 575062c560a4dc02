/*
 * Tests the chat's rules without Android views. AgentChatEpoch filters incoming messages by
 * connection, conversation and generation. AgentChatDraft carries a send from begin through
 * delivery receipts to retry, uncertainty or observation, and AgentChatDrafts caches one draft per
 * host and session. SessionUiRouting picks chat or terminal and encodes a bounded override list,
 * and SessionHostPin ties a session to a host profile and finds that profile again.
 */
package com.norrovel.android.chat

import com.norrovel.android.data.ConnectionSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentChatRulesTest {
  @Test
  fun epochAcceptsOnlyTheCurrentConnectionConversationAndGeneration() {
    val epoch = AgentChatEpoch()
    val connection = epoch.nextConnection()
    val generation = epoch.nextSubscription()
    // Only the current connection, two matching session ids and the current subscription's
    // generation pass.
    assertTrue(epoch.accepts(connection, "s1", "s1", generation))
    assertFalse(epoch.accepts(connection, "s2", "s1", generation))
    // A missing generation is refused, and so is an older one.
    assertFalse(epoch.accepts(connection, "s1", "s1", null))
    assertFalse(epoch.accepts(connection, "s1", "s1", generation - 1))
    // A new connection also retires the subscription's generation.
    epoch.nextConnection()
    assertFalse(epoch.accepts(connection, "s1", "s1", generation))
    assertFalse(epoch.accepts(epoch.connection, "s1", "s1", generation))
  }

  @Test
  fun draftReceiptsFollowTheSendLifecycle() {
    val draft = AgentChatDraft()
    draft.text = "hello"
    // begin returns the text being sent, clears the composer text and leaves the draft pending for
    // request r1 at generation 2.
    assertEquals("hello", draft.begin("r1", 2))
    assertEquals("", draft.text)
    assertTrue(draft.pending)
    // Stale ids and generations change nothing; delivered never falls back to accepted.
    assertFalse(draft.receipt("r0", 2, "delivered", null))
    assertFalse(draft.receipt("r1", 1, "delivered", null))
    assertTrue(draft.receipt("r1", 2, "delivered", null))
    assertFalse(draft.receipt("r1", 2, "accepted", null))
    // A failure restores the sent text for a retry.
    assertTrue(draft.receipt("r1", 2, "failed", "boom"))
    assertTrue(draft.retryable)
    assertEquals("hello", draft.text)
    assertEquals("boom", draft.error)
    // Once the send has failed, a late delivered receipt for the same request changes nothing.
    assertFalse(draft.receipt("r1", 2, "delivered", null))
  }

  @Test
  fun draftDisconnectMakesAPendingSendUncertainAndObservedClearsTheRestoredText() {
    val draft = AgentChatDraft()
    draft.text = "a"
    draft.begin("r1", 1)
    // Losing the connection turns the pending send into uncertain and ends pending, so a new begin
    // is allowed.
    draft.disconnected("lost")
    assertEquals("uncertain", draft.state)
    assertFalse(draft.pending)
    draft.text = "b"
    draft.begin("r2", 1)
    draft.receipt("r2", 1, "failed", null)
    assertEquals("b", draft.text)
    // observed carries the transcript message id m1 and clears the text that failure restored,
    // because the line did reach the session.
    assertTrue(draft.receipt("r2", 1, "observed", null, "m1"))
    assertEquals("", draft.text)
    assertEquals("m1", draft.messageId)
    // After observed, a failed receipt for the same request is ignored.
    assertFalse(draft.receipt("r2", 1, "failed", null))
  }

  @Test
  fun draftsAreKeptPerHostAndSessionAndPendingOnesSurviveEviction() {
    val pending = AgentChatDrafts.get("host:evict", "s0").apply { text = "x"; begin("r", 0) }
    // The same host and session return the same draft object; another host with the same session
    // id gets its own.
    assertSame(pending, AgentChatDrafts.get("host:evict", "s0"))
    assertNotSame(pending, AgentChatDrafts.get("host:other", "s0"))
    val idle = AgentChatDrafts.get("host:evict", "s1")
    // Eighty other sessions push the cache past its limit. The pending draft for s0 stays, while
    // the idle s1 is dropped and comes back as a new draft.
    repeat(80) { AgentChatDrafts.get("host:evict", "fill$it") }
    assertSame(pending, AgentChatDrafts.get("host:evict", "s0"))
    assertNotSame(idle, AgentChatDrafts.get("host:evict", "s1"))
  }

  @Test
  fun routingOverrideBeatsDefaultAndAutoFollowsHerdr() {
    // The arguments are the default, the session's override and the flag that AUTO follows. Any
    // non-null override decides; with none, AUTO follows the flag and a TERMINAL default stays in
    // the terminal.
    assertTrue(SessionUiRouting.startsInChat(SessionUi.AUTO, null, true))
    assertFalse(SessionUiRouting.startsInChat(SessionUi.AUTO, null, false))
    assertFalse(SessionUiRouting.startsInChat(SessionUi.AUTO, SessionUi.TERMINAL, true))
    assertTrue(SessionUiRouting.startsInChat(SessionUi.TERMINAL, SessionUi.CHAT, false))
    assertFalse(SessionUiRouting.startsInChat(SessionUi.TERMINAL, null, true))
  }

  @Test
  fun routingOverridesAreBoundedNewestLastAndClearedByAuto() {
    // With limit 2, a then b are stored, and re-adding a moves it to newest as CHAT. Adding c
    // drops the oldest entry, b, leaving a then c.
    var raw = SessionUiRouting.with(null, "a", SessionUi.TERMINAL, limit = 2)
    raw = SessionUiRouting.with(raw, "b", SessionUi.CHAT, limit = 2)
    raw = SessionUiRouting.with(raw, "a", SessionUi.CHAT, limit = 2)
    raw = SessionUiRouting.with(raw, "c", SessionUi.TERMINAL, limit = 2)
    assertEquals(listOf("a", "c"), SessionUiRouting.decode(raw).keys.toList())
    assertEquals(SessionUi.CHAT, SessionUiRouting.of(raw, "a"))
    // Setting AUTO removes the session's entry, so of finds nothing.
    assertNull(SessionUiRouting.of(SessionUiRouting.with(raw, "a", SessionUi.AUTO), "a"))
    // The stored form puts one entry per line, so an id with a newline is refused and the raw
    // string comes back unchanged.
    assertEquals(raw, SessionUiRouting.with(raw, "bad\nid", SessionUi.CHAT))
    // Broken lines are skipped and the last of repeated ids wins.
    val decoded = SessionUiRouting.decode("x\u0000chat\nnoseparator\n\u0000chat\ny\u0000\nx\u0000terminal")
    // Skipped here are a line with no separator, one with no id and one with no value; the later x
    // terminal replaces x chat.
    assertEquals(mapOf("x" to SessionUi.TERMINAL), decoded)
  }

  /**
   * All profiles share one URL and differ only in host id and secret.
   */
  private fun profile(hostId: String, secret: String) =
    ConnectionSettings("ws://127.0.0.1:1/", hostId, secret, "")

  @Test
  fun hostPinCarriesTheEndpointAndResolvesBackToItsProfile() {
    val one = profile("h1", "a")
    val twin = profile("h1", "b")
    val other = profile("h2", "c")
    // The current profile's endpoint goes with its own id; an id shared elsewhere pins no endpoint.
    assertEquals(SessionPin("h1", one.endpointKey), SessionHostPin.pin("h1", one, listOf(one, twin)))
    assertEquals(SessionPin("h1", ""), SessionHostPin.pin("h1", other, listOf(one, twin)))
    // With no id and no profile there is no pin.
    assertNull(SessionHostPin.pin(null, null))
    // A pinned endpoint decides, and the id must agree with it.
    assertEquals(one, SessionHostPin.resolve(SessionPin("h1", one.endpointKey), other, listOf(one, other)))
    // The id h2 does not match the pinned endpoint's profile, so nothing resolves.
    assertNull(SessionHostPin.resolve(SessionPin("h2", one.endpointKey), other, listOf(one, other)))
    // With an empty endpoint, the id alone finds the profile; with an empty id as well, nothing
    // does.
    assertEquals(other, SessionHostPin.resolve(SessionPin("h2", ""), one, listOf(one, other)))
    assertNull(SessionHostPin.resolve(SessionPin("", ""), one, listOf(one)))
    // With no pin the current profile is used, even though it is not in the list.
    assertEquals(other, SessionHostPin.resolve(null, other, listOf(one)))
    // navigate finds the profile by the pinned id and gives its profileKey; an unknown id gives
    // neither.
    assertEquals(SessionNavigation(one, one.profileKey), SessionHostPin.navigate(SessionPin("h1", ""), other, listOf(one, other)))
    assertEquals(SessionNavigation(null, null), SessionHostPin.navigate(SessionPin("h3", ""), other, listOf(one, other)))
    // negotiated keeps the pinned endpoint but takes the host id of the given profile.
    assertEquals(SessionPin("h2", "e"), SessionHostPin.negotiated(SessionPin("h1", "e"), other))
  }
}
