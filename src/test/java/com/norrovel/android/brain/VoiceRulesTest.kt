/*
 * Plain JVM unit tests, with no Robolectric runner, of the pure rule classes behind a voice call:
 * the audio outbox and its byte cap, barge-in muting, the noise gate, turn segmentation, the wake
 * session's timing, stop-word matching, audio route choice, and when the overlay shows. Each test
 * drives one class through a fixed sequence of inputs and checks the boolean or event that each
 * step returns.
 */
package com.norrovel.android.brain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceRulesTest {
  @Test
  fun outboxKeepsTurnsUntilTheirTranscriptAndCapsItsBytes() {
    // The outbox holds at most 10 bytes of audio.
    val outbox = VoiceAudioOutbox(10)
    // A commit with no audio queued is refused.
    assertFalse(outbox.offerCommit())
    assertTrue(outbox.offerAudio(ByteArray(6)))
    // 6 more bytes would make 12, over the cap of 10, so they are refused; the later 4 bytes reach
    // exactly 10 and fit.
    assertFalse(outbox.offerAudio(ByteArray(6)))
    assertTrue(outbox.offerCommit())
    assertTrue(outbox.offerAudio(ByteArray(4)))
    val sent = mutableListOf<String>()
    // A refused send stops the flush; the next one retries the same audio.
    assertFalse(outbox.flush({ false }, { true }))
    // One committed turn is in flight: the audio after it waits for the transcript.
    assertTrue(outbox.flush({ sent += "audio ${it.size}"; true }, { sent += "commit"; true }))
    assertEquals(listOf("audio 6", "commit"), sent)
    // Acknowledging the transcript releases the committed turn's 6 bytes, leaving the 4 queued
    // after it.
    outbox.acknowledgeTranscript()
    assertEquals(4, outbox.queuedBytes)
    outbox.flush({ sent += "audio ${it.size}"; true }, { sent += "commit"; true })
    assertEquals("audio 4", sent.last())
    // A new remote session sends everything unacknowledged again.
    outbox.beginNewRemoteSession()
    // The 4 bytes were flushed but never acknowledged, so the new session sends them again.
    outbox.flush({ sent += "again ${it.size}"; true }, { true })
    assertEquals("again 4", sent.last())
  }

  @Test
  fun bargeInMutesOnceAndInterruptsOnlyAReply() {
    val gate = VoiceBargeInGate()
    // Speech while nothing is being answered does not mute.
    assertFalse(gate.onPotentialSpeechStarted(assistantResponding = false))
    gate.onResponseStarted()
    assertTrue(gate.onPotentialSpeechStarted(assistantResponding = true))
    // Once muted, further potential speech returns false, so the mute happens only once per reply.
    assertFalse(gate.onPotentialSpeechStarted(assistantResponding = true))
    assertTrue(gate.onPotentialSpeechRejected())
    // A rejected potential speech unmutes once; a second rejection has nothing to undo.
    assertFalse(gate.onPotentialSpeechRejected())
    // Authorized speech interrupts local playback even after the remote reply has ended.
    assertTrue(gate.onAuthorizedSpeechStarted(assistantResponding = false, localPlaybackActive = true))
    assertFalse(gate.onAuthorizedSpeechStarted(assistantResponding = true))
    gate.onListening()
    // onListening resets the gate, so speech during the next reply counts again.
    assertTrue(gate.onSpeechStarted(assistantResponding = true))
  }

  @Test
  fun noiseGateOpensOnSpeechOverTheFloorAndClosesAfterSilence() {
    val gate = VoiceNoiseGate(VoiceNoiseSensitivity.BALANCED)
    // Forty quiet frames at 0.05 set the noise floor without opening the gate.
    repeat(40) { assertFalse(gate.observe(0.05f).audible) }
    // At level 1 the gate opens on the 6th to 8th frame, not the first, so brief peaks do not open
    // it.
    val opened = (1..20).first { gate.observe(1f).opened }
    assertTrue("opened after $opened", opened in 6..8)
    // Silence closes it after 15 to 18 frames.
    val closed = (1..200).first { gate.observe(0f).closed }
    assertTrue("closed after $closed", closed in 15..18)
    assertFalse(gate.observe(0f).audible)
  }

  @Test
  fun segmenterStartsAfterSpeechFramesAndEndsAfterTrailingSilence() {
    val segmenter = VoiceTurnSegmenter(startFrames = 2, trailingSilenceFrames = 3)
    // One loud frame is not enough; the 0.1 frame resets the count, and only two loud frames in a
    // row give STARTED.
    assertEquals(VoiceTurnEvent.NONE, segmenter.observe(0.9f))
    assertEquals(VoiceTurnEvent.NONE, segmenter.observe(0.1f))
    assertEquals(VoiceTurnEvent.NONE, segmenter.observe(0.9f))
    assertEquals(VoiceTurnEvent.STARTED, segmenter.observe(0.9f))
    assertEquals(VoiceTurnEvent.ACTIVE, segmenter.observe(0.1f))
    assertEquals(VoiceTurnEvent.ACTIVE, segmenter.observe(0.4f))
    // Within a turn the 0.1 and 0.4 frames stay ACTIVE, and the third zero frame in a row gives
    // ENDED, matching trailingSilenceFrames = 3.
    assertEquals(listOf(VoiceTurnEvent.ACTIVE, VoiceTurnEvent.ACTIVE, VoiceTurnEvent.ENDED), List(3) { segmenter.observe(0f) })
  }

  @Test
  fun wakeSessionForwardsOnlyTheCurrentInputAndParksAfterTheAnswer() {
    val session = VoiceWakeSession()
    session.start(VoiceInteractionMode.WAKE_WORD, 0)
    // Before the wake word nothing is forwarded.
    assertFalse(session.forward(session.generation) {})
    assertTrue(session.wake(1_000))
    val epoch = session.generation
    // Input is forwarded only with the generation read after the wake, which rejects work from an
    // older input.
    assertTrue(session.forward(epoch) {})
    assertFalse(session.shouldSealInput(120_999))
    // Waking at 1_000 seals the input at 121_000, 120 000 ms later, and not a millisecond before.
    assertTrue(session.shouldSealInput(121_000))
    var sealed = false
    assertTrue(session.finishInput(epoch) { sealed = true })
    assertTrue(sealed)
    // After finishInput the same generation is refused.
    assertFalse(session.forward(epoch) {})
    session.responseStarted()
    session.responseFinished(true, 2_000)
    // After the response finishes at 2_000, parking is allowed at 2_600 (600 ms later) and not at
    // 2_599; pending playback also holds it off.
    assertFalse(session.shouldPark(2_599, playbackPending = false, responding = false))
    assertFalse(session.shouldPark(2_600, playbackPending = true, responding = false))
    assertTrue(session.shouldPark(2_600, playbackPending = false, responding = false))
    session.park()
    assertEquals(VoiceWakeSession.State.WAITING, session.state)
    // Continuous mode never parks nor seals.
    session.start(VoiceInteractionMode.CONTINUOUS, 0)
    // Continuous mode forwards the current generation without any wake.
    assertFalse(session.shouldSealInput(500_000))
    assertTrue(session.forward(session.generation) {})
  }

  @Test
  fun stopWordsMatchAtTheEndOnAWordBoundary() {
    // The match is case-insensitive and ignores the comma and the final period, so the preceding
    // text comes back as "send the file".
    assertEquals("send the file", VoiceStopWords.match("Send the file, over.", VoiceStopWords.DEFAULT)?.precedingText)
    assertEquals("说完了", VoiceStopWords.match("好的说完了。", VoiceStopWords.DEFAULT)?.keyword)
    // "moreover" ends in "over" but not on a word boundary; in "over and out" the word is not at
    // the end.
    assertNull(VoiceStopWords.match("moreover", VoiceStopWords.DEFAULT))
    assertNull(VoiceStopWords.match("over and out", VoiceStopWords.DEFAULT))
    // Parsing splits on commas and semicolons and drops "done NOW" as a case-insensitive duplicate
    // of "Done now", keeping the first spelling.
    assertEquals(listOf("Done now", "好了"), VoiceStopWords.parse("Done now, 好了; done NOW"))
    // A single-letter stop word is rejected.
    assertTrue(runCatching { VoiceStopWords.parse("x") }.isFailure)
  }

  @Test
  fun routesPreferTheSpeakerWhenAskedThenHeadsetsThenTheLocalFallback() {
    val all = listOf(CallAudioRouteKind.BUILTIN_EARPIECE, CallAudioRouteKind.BUILTIN_SPEAKER, CallAudioRouteKind.WIRED_HEADSET, CallAudioRouteKind.BLUETOOTH_SCO)
    // An asked-for speaker wins over headsets.
    assertEquals(CallAudioRouteKind.BUILTIN_SPEAKER, CallAudioRoutePolicy.select(all, null, speakerRequested = true, speakerFallback = false))
    // With no current route, Bluetooth SCO is chosen over the wired headset; with wired as the
    // current route it is kept.
    assertEquals(CallAudioRouteKind.BLUETOOTH_SCO, CallAudioRoutePolicy.select(all, null, false, false))
    assertEquals(CallAudioRouteKind.WIRED_HEADSET, CallAudioRoutePolicy.select(all, CallAudioRouteKind.WIRED_HEADSET, false, false))
    val local = listOf(CallAudioRouteKind.BUILTIN_EARPIECE, CallAudioRouteKind.BUILTIN_SPEAKER)
    // With only the built-in devices, the earpiece is used unless speakerFallback asks for the
    // speaker.
    assertEquals(CallAudioRouteKind.BUILTIN_EARPIECE, CallAudioRoutePolicy.select(local, null, false, false))
    assertEquals(CallAudioRouteKind.BUILTIN_SPEAKER, CallAudioRoutePolicy.select(local, null, false, true))
    // A speaker request with no speaker present gives no route at all.
    assertNull(CallAudioRoutePolicy.select(listOf(CallAudioRouteKind.BUILTIN_EARPIECE), null, true, false))
  }

  @Test
  fun overlayShowsOnlyForABackgroundCallWithThePermission() {
    // The overlay shows only when all three hold: a call is active, the app is in the background,
    // and overlays are allowed.
    assertTrue(VoiceOverlayPolicy.shouldShow(callActive = true, appForeground = false, overlayAllowed = true))
    assertFalse(VoiceOverlayPolicy.shouldShow(callActive = true, appForeground = true, overlayAllowed = true))
    assertFalse(VoiceOverlayPolicy.shouldShow(callActive = true, appForeground = false, overlayAllowed = false))
    assertFalse(VoiceOverlayPolicy.shouldShow(callActive = false, appForeground = false, overlayAllowed = true))
  }
}
