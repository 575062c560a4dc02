/*
 * Checks the rules that accept or reject connection details: `ConnectionSettings.validationError`
 * for relay URLs and TLS fingerprints, and `PairingCode.parse` for pairing links. Each case is
 * matched against the exact message a user would see. `PairingCode.parse` is also checked to
 * produce the same `ConnectionSettings` a manual entry would.
 */
package com.norrovel.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConnectionRulesTest {
  /**
   * Builds settings with an empty host ID and secret, so only the relay and fingerprint are being
   * tested; it returns null when they are valid.
   */
  private fun error(relay: String, fingerprint: String = "") =
    ConnectionSettings(relay, "", "", fingerprint).validationError()

  @Test
  fun validationErrorChecksRelayAndFingerprint() {
    assertNull(error("ws://127.0.0.1:7400"))
    // Spaces around the relay are accepted, and so is a fingerprint of 32 uppercase byte pairs
    // separated by colons, which is 64 hex digits once the colons are set aside.
    assertNull(error(" wss://relay.example/r/x ", "AB:".repeat(32)))
    assertEquals("Relay URL is not valid", error("ws://a b"))
    assertEquals("Relay URL must start with ws:// or wss://", error("http://relay.example"))
    // A URL with the right scheme but no host is reported with the scheme message, not the generic
    // one.
    assertEquals("Relay URL must start with ws:// or wss://", error("ws:///path"))
    // Length is checked before the characters: "abc" fails on length, while 64 `z`s pass that
    // check and then fail the hex check.
    assertEquals("TLS fingerprint must contain 64 hexadecimal characters", error("ws://h", "abc"))
    assertEquals("TLS fingerprint is not hexadecimal", error("ws://h", "z".repeat(64)))
  }

  /**
   * A percent-encoded `wss` relay whose room is 64 `a`s, the room shape the accepting cases below
   * use.
   */
  private val room = "wss%3A%2F%2Frelay.example%2Fr%2F" + "a".repeat(64)

  /**
   * Returns the parse failure's message, or null when the link parses.
   */
  private fun pairingError(query: String) =
    runCatching { PairingCode.parse("norrovel://pair?$query") }.exceptionOrNull()?.message

  @Test
  fun pairingCodeReadsAVersionOneLinkToASecureRelay() {
    // The link's name decodes `%20` to a space, and the uppercase pin comes back in lowercase.
    val parsed = PairingCode.parse("norrovel://pair?v=1&relay=$room&secret=${"s".repeat(16)}&host=desk.1&name=My%20Desk&pin=${"AB".repeat(32)}")
    assertEquals(
      ConnectionSettings("wss://relay.example/r/${"a".repeat(64)}", "desk.1", "s".repeat(16), "ab".repeat(32), "My Desk"),
      parsed,
    )

    assertEquals("This is not a Norrovel pairing QR", runCatching { PairingCode.parse("https://pair?v=1") }.exceptionOrNull()?.message)
    assertEquals("This pairing QR version is not supported", pairingError("v=2&relay=$room&secret=${"s".repeat(16)}"))
    // A plain `ws` relay is refused for pairing even though `validationError` accepts it.
    assertEquals("Pairing requires a secure Cloudflare relay", pairingError("v=1&relay=ws%3A%2F%2Fh&secret=${"s".repeat(16)}"))
    // A five-character secret is refused, while the 16-character one above is taken.
    assertEquals("The pairing key is invalid", pairingError("v=1&relay=$room&secret=short"))
    assertEquals("The pairing host ID is invalid", pairingError("v=1&relay=$room&secret=${"s".repeat(16)}&host=a%20b"))
    assertEquals("The pairing TLS fingerprint is invalid", pairingError("v=1&relay=$room&secret=${"s".repeat(16)}&pin=xyz"))
  }
}
