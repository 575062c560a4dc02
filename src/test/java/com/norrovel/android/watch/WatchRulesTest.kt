/*
 * Drives each piece of the watch link directly and checks exact results with worked values. The
 * pieces are the fragmenting codec and its reassembler, the provisioning map, the reconnect
 * backoff, the session choice and poll interval for the watch, and the ride accumulator. Only the
 * ride test depends on time: it advances the main looper clock to measure elapsed riding time.
 */
package com.norrovel.android.watch

import android.os.Looper
import com.norrovel.android.data.ConnectionSettings
import com.norrovel.android.notifications.WatchWorkSelector
import com.norrovel.android.protocol.MessagePackCodec
import com.norrovel.android.protocol.SessionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the watch link rests on: framing, provisioning, backoff, work choice and rides. */
@RunWith(RobolectricTestRunner::class)
class WatchRulesTest {
  @Test
  fun linkCodecFragmentsToTheMtuAndReassemblesOneMessageAtATime() {
    val payload = ByteArray(100) { it.toByte() }
    val frames = WatchLinkCodec.fragment(7, 42, payload, 29)
    // 100 bytes at an MTU of 29 need five frames, each within the MTU with its header counted.
    assertEquals(5, frames.size)
    assertTrue(frames.all { it.size <= 29 })
    val reassembler = WatchLinkCodec.Reassembler()
    // Only the final fragment completes the message; before that accept returns null.
    frames.dropLast(1).forEach { assertNull(reassembler.accept(it)) }
    val message = reassembler.accept(frames.last())!!
    assertEquals(7 to 42, message.type to message.sequence)
    assertTrue(payload.contentEquals(message.payload))
    // A START drops an unfinished message; a fragment of another message in between is refused.
    val other = WatchLinkCodec.fragment(8, 43, ByteArray(40), 29)
    reassembler.accept(frames[0])
    // A non-start fragment of message 8 while message 7 is unfinished throws.
    assertThrows(IllegalArgumentException::class.java) { reassembler.accept(other[1]) }
    reassembler.accept(frames[0])
    // A start fragment replaces the unfinished message, so message 8 then assembles from its own
    // frames.
    assertNull(reassembler.accept(other[0]))
    assertEquals(8, (1 until other.size).map { reassembler.accept(other[it]) }.last()!!.type)
    // An empty payload still takes one frame.
    assertEquals(1, WatchLinkCodec.fragment(1, 0, ByteArray(0), 20).size)
    // The 16-bit length caps a message, so larger audio must come in smaller messages.
    assertThrows(IllegalArgumentException::class.java) { WatchLinkCodec.fragment(21, 0, ByteArray(0x10000), 29) }
  }

  @Test
  fun provisioningCarriesTheProfileAndRefusesOtherVersionsAndMtus() {
    val settings = ConnectionSettings("wss://relay.example/ws", "desk", "secret", "AB:CD")
    val sent = WatchProvisioning.current(settings, WatchTransport.WIFI, 185)
    val decoded = WatchProvisioning.decode(sent.encode())
    assertEquals(sent, decoded)
    // The fingerprint is lowercased with its colons dropped: AB:CD becomes abcd.
    assertEquals(settings.profileKey to "abcd", decoded.profileKey to decoded.tlsFingerprint)
    // An MTU of 22 is refused, where 185 was accepted.
    assertThrows(IllegalArgumentException::class.java) { WatchProvisioning.current(settings, WatchTransport.AUTO, 22) }
    val newer = MessagePackCodec.unpackMap(sent.encode()).toMutableMap().apply { put("version", 2) }
    // A version field of 2 makes decode refuse the map.
    assertThrows(IllegalArgumentException::class.java) { WatchProvisioning.decode(MessagePackCodec.packMap(newer)) }
  }

  @Test
  fun reconnectBackoffGrowsToItsCapAndResets() {
    val backoff = WatchReconnectBackoff()
    // The delays step through a fixed schedule and stay at 300 s once reached.
    assertEquals(listOf(3_000L, 10_000L, 30_000L, 60_000L, 180_000L, 300_000L, 300_000L), List(7) { backoff.nextDelayMillis() })
    backoff.reset()
    assertEquals(3_000L, backoff.nextDelayMillis())
  }

  @Test
  fun workSelectorPrefersAttentionThenNewestAndSkipsSnoozed() {
    fun session(id: String, status: String, createdAt: Long) = SessionInfo(id, "codex", 80, 24, createdAt, 0, status = status)
    val working = session("working", "working", 300)
    val blocked = session("blocked", "Blocked", 100)
    val done = session("done", "done", 400)
    // The blocked session wins over newer ones although it is the oldest and its status is
    // capitalized.
    assertEquals("blocked", WatchWorkSelector.select(listOf(working, blocked, done))?.sessionId)
    // With blocked skipped, the working session is chosen; a done session is never picked, as the
    // next line shows.
    assertEquals("working", WatchWorkSelector.select(listOf(working, blocked, done)) { it.sessionId == "blocked" }?.sessionId)
    assertNull(WatchWorkSelector.select(listOf(done)))
    // Polling runs every 3 s when a blocked session is listed and every 30 s with only a done one.
    assertEquals(3_000L, WatchWorkSelector.pollIntervalMillis(listOf(done, blocked)))
    assertEquals(30_000L, WatchWorkSelector.pollIntervalMillis(listOf(done)))
  }

  @Test
  fun rideAccumulatorCountsGoodFixesClimbsAndUnpausedTime() {
    val ride = RideAccumulator()
    fun point(longitude: Double, altitude: Double, time: Long, accuracy: Float = 5f) = RidePoint(0.0, longitude, altitude, accuracy, 5f, time)
    // Fixes before start are ignored.
    assertFalse(ride.add(point(0.0, 100.0, 1_000)))
    ride.start()
    assertTrue(ride.add(point(0.0, 100.0, 1_000)))
    // A fix with 50 m accuracy is refused.
    assertFalse(ride.add(point(0.005, 90.0, 1_500, accuracy = 50f)))
    // A fix older than the last accepted one is refused.
    assertFalse(ride.add(point(0.005, 90.0, 900)))
    assertTrue(ride.add(point(0.01, 90.0, 2_000)))
    // The climb from 90 m to 110 m counts 20 m, that is 200 dm; the earlier drop from 100 to 90
    // doesn't count.
    assertTrue(ride.add(point(0.02, 110.0, 3_000)))
    // Advancing the main looper moves the clock the ride measures elapsed time by.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    ride.pause()
    // Fixes while paused are refused.
    assertFalse(ride.add(point(0.5, 110.0, 4_000)))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    ride.resume()
    // The first fix after the pause starts a new leg: the ground covered while paused is left out.
    assertTrue(ride.add(point(1.0, 110.0, 5_000)))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    ride.stop()
    val snapshot = ride.snapshot(120, 80)
    // Only the legs from 0 to 0.01 and 0.01 to 0.02 degrees count: 0.02 degrees along the equator,
    // about 2.2 km.
    assertEquals(2_223, snapshot.distanceMeters)
    assertEquals(200, snapshot.elevationDecimeters)
    // 10 s before the pause plus 5 s after it; the 60 s paused are left out.
    assertEquals(15L, snapshot.elapsedSeconds)
    assertEquals(false to 0, snapshot.active to snapshot.speedCentiKph)
  }
}
