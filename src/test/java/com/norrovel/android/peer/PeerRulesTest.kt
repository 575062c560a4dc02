package com.norrovel.android.peer

import android.provider.CalendarContract
import com.norrovel.android.testing.TestCalendarProvider
import com.norrovel.android.testing.phoneArgs
import com.norrovel.stubhost.ArtifactSender
import java.io.File
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PeerRulesTest {
  private val context = RuntimeEnvironment.getApplication()

  @After
  fun detachOutbox() = PhoneActionOutbox.detach()

  /**
   * Returns the message of whatever the block throws, or null if it finishes.
   */
  private fun message(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

  @Test
  fun requestFromArgsNormalisesAndChecksEachAction() {
    // Mixed-case action name and weekdays, a numeric weekday, a high `maxItems` and a padded
    // title, to show what normalisation does.
    val request = PhoneActionRequest.fromArgs(
      phoneArgs("Alarm.Create", "a1", "scheduledAt" to "2025-01-01T07:30:00+08:00", "repeatDays" to listOf("Mon", " mon ", 5, "fri"), "maxItems" to 9, "title" to " Wake "),
    )
    assertEquals("alarm.create", request.action)
    // Weekdays are trimmed and lowercased, and duplicates are dropped; the number 5 is dropped as
    // well.
    assertEquals(listOf("mon", "fri"), request.repeatDays)
    // A `maxItems` of 9 comes back as 3.
    assertEquals(3, request.maxItems)
    assertEquals("Wake", request.title)
    // conversationId falls back to requestId.
    assertEquals("request", request.conversationId)
    assertEquals("unsupported phone action: sms.send", message { PhoneActionRequest.fromArgs(phoneArgs("sms.send", "a2")) })
    // A request without `callId` fails with `IllegalStateException` rather than a user-facing
    // message.
    assertThrows(IllegalStateException::class.java) { PhoneActionRequest.fromArgs(phoneArgs("todo.list", "a3") - "callId") }
    assertEquals("invalid alarm weekday", message { PhoneActionRequest.fromArgs(phoneArgs("alarm.create", "a4", "scheduledAt" to "2025-01-01T07:30Z", "repeatDays" to listOf("someday"))) })
    // A blank title is not a change, so an update with nothing else is refused.
    assertEquals("todo.update has no changes", message { PhoneActionRequest.fromArgs(phoneArgs("todo.update", "a5", "todoId" to "t", "title" to " ")) })
    val window = arrayOf("instructions" to "brighten", "startsAt" to "2025-01-01T00:00:00Z")
    // January 1 to February 2 spans 32 days, one more than allowed.
    assertEquals("photo time window cannot exceed 31 days", message { PhoneActionRequest.fromArgs(phoneArgs("photo.fetch", "a6", *window, "endsAt" to "2025-02-02T00:00:00Z")) })
    assertEquals("invalid photo collection", message { PhoneActionRequest.fromArgs(phoneArgs("photo.fetch", "a7", *window, "endsAt" to "2025-01-02T00:00:00Z", "collection" to "downloads")) })
    // A time without an offset is refused even when the other end has one.
    assertEquals("时间必须是带时区的 ISO 8601 格式", message { PhoneActionRequest.fromArgs(phoneArgs("photo.count", "a8", "startsAt" to "2025-01-01T00:00:00", "endsAt" to "2025-01-02T00:00:00Z")) })
  }

  @Test
  fun policyStoreDecidesAndGrantsPerConversation() {
    val store = PhoneActionPolicyStore(context)
    assertEquals(PhoneActionApprovalPolicy.ALLOW, store.policy("photo.count"))
    assertEquals(PhoneActionApprovalPolicy.ALWAYS, store.policy("todo.create"))
    val request = PhoneActionRequest.fromArgs(phoneArgs("todo.create", "a1", "title" to "Milk", "conversationId" to "c1"))
    store.setPolicy("todo.create", PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION)
    assertEquals(PhoneActionAuthorizationDecision.REQUIRE_APPROVAL, store.decision(request))
    store.grantConversation(request)
    assertEquals(PhoneActionAuthorizationDecision.ALLOW, store.decision(request))
    // The grant is bound to conversation `c1`; the same request in `c2` still needs approval.
    assertEquals(PhoneActionAuthorizationDecision.REQUIRE_APPROVAL, store.decision(request.copy(conversationId = "c2")))
    // Setting a policy again, or revoking, drops the grants.
    store.setPolicy("todo.create", PhoneActionApprovalPolicy.ONCE_PER_CONVERSATION)
    assertEquals(PhoneActionAuthorizationDecision.REQUIRE_APPROVAL, store.decision(request))
    store.grantConversation(request)
    store.revokeGrants()
    assertEquals(PhoneActionAuthorizationDecision.REQUIRE_APPROVAL, store.decision(request))
    store.setPolicy("todo.create", PhoneActionApprovalPolicy.DENY)
    assertEquals(PhoneActionAuthorizationDecision.DENY, store.decision(request))
    // Under DENY, granting a conversation throws instead of overriding the policy; a policy for an
    // unknown action is refused too.
    assertThrows(IllegalArgumentException::class.java) { store.grantConversation(request) }
    assertThrows(IllegalArgumentException::class.java) { store.setPolicy("sms.send", PhoneActionApprovalPolicy.ALLOW) }
  }

  @Test
  fun outboxSendsEachEventUntilAcknowledged() {
    val request = PhoneActionRequest.fromArgs(phoneArgs("todo.list", "a1"))
    val first = PhoneActionEvent.create(request, "phone", "running", "Running")
    val second = PhoneActionEvent.create(request, "phone", "completed", "Done")
    // Enqueued before any sender is attached, so the event waits in the outbox.
    PhoneActionOutbox.enqueue(context, first)
    val sent = mutableListOf<String>()
    var accepted = false
    // Attaching flushes right away; the sender's return value says whether the host took the
    // event, and it starts as false.
    PhoneActionOutbox.attach(context) { fields -> sent += fields["eventId"] as String; accepted }
    assertEquals(listOf(first.eventId), sent)
    // A refused send is retried on the next flush; a sent one is not sent again to this sender.
    accepted = true
    PhoneActionOutbox.enqueue(context, second)
    // Enqueuing `second` flushes again: the refused `first` is resent and `second` is sent once,
    // three sends in all.
    assertEquals(setOf(first.eventId, second.eventId), sent.drop(1).toSet())
    assertEquals(3, sent.size)
    sent.clear()
    // Acknowledgement is what removes an event; acceptance by a sender alone does not.
    PhoneActionOutbox.acknowledge(context, first.eventId)
    // A new sender gets every event not yet acknowledged.
    PhoneActionOutbox.attach(context) { fields -> sent += fields["eventId"] as String; true }
    assertEquals(listOf(second.eventId), sent)
  }

  @Test
  fun artifactStoreTakesOnlyAnEncryptedVerifiedApkInOrder() {
    val store = PeerArtifactStore(context)
    // 200,000 bytes make a first chunk of 131,072 and a second of 68,928.
    val bytes = ByteArray(200_000) { (it * 31).toByte() }
    val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    val sender = ArtifactSender()
    // `begin` returns the receiver's public key, and the sender agrees on a key with it before
    // encrypting any chunk.
    fun begin(id: String, name: String = "app.apk", sha256: String = sha, from: ArtifactSender = sender) = store.begin(
      mapOf("id" to id, "name" to name, "size" to bytes.size, "sha256" to sha256, "mime" to PeerArtifactStore.APK_MIME, "senderPublicKey" to from.publicKey, "salt" to from.salt),
    ).also { from.agree(it["receiverPublicKey"] as String) }
    // Each chunk is encrypted for its offset unless `sealedAt` says otherwise, and the encrypted
    // fields are merged with the ID and offset.
    fun append(id: String, offset: Int, end: Int, sealedAt: Long = offset.toLong()) =
      store.append(mapOf("id" to id, "offset" to offset) + sender.encrypt(id, sealedAt, bytes.copyOfRange(offset, end)))
    assertEquals("only APK artifacts are accepted", message { begin("artifact-1", name = "app.zip") })
    // An ID with path segments is refused before anything touches the file system.
    assertEquals("invalid artifact id", message { begin("../../x") })
    begin("artifact-1")
    // The first chunk must start at offset 0; jumping to 131,072 is refused.
    assertEquals("artifact chunk offset mismatch", message { append("artifact-1", 131_072, bytes.size) })
    // Each chunk is bound to its offset: one sealed for another offset does not open.
    assertThrows(AEADBadTagException::class.java) { append("artifact-1", 0, 131_072, sealedAt = 7) }
    append("artifact-1", 0, 131_072)
    // `received` is the running total, the full 200,000 after the last chunk.
    assertEquals(bytes.size.toLong(), append("artifact-1", 131_072, bytes.size)["received"])
    assertEquals(true, store.commit(mapOf("id" to "artifact-1"))["verified"])
    // Only after a verified commit can the APK be read back, byte for byte.
    assertTrue(store.committedApk("artifact-1").readBytes().contentEquals(bytes))
    // A digest of all zeros cannot match, so this upload must fail once it is complete.
    begin("artifact-2", sha256 = "0".repeat(64))
    append("artifact-2", 0, 131_072)
    // With only the first chunk received, commit fails on size before the digest is checked.
    assertEquals("APK upload is incomplete", message { store.commit(mapOf("id" to "artifact-2")) })
    // Beginning the same ID again starts over, so offset 0 is accepted again.
    begin("artifact-2", sha256 = "0".repeat(64))
    append("artifact-2", 0, 131_072)
    append("artifact-2", 131_072, bytes.size)
    assertEquals("APK SHA-256 verification failed", message { store.commit(mapOf("id" to "artifact-2")) })
    // A failed verification leaves no committed APK behind.
    assertEquals("verified APK artifact not found", message { store.committedApk("artifact-2") })
    // A part untouched for a day is swept when another upload begins, and its upload ends with it.
    begin("artifact-3")
    append("artifact-3", 0, 131_072)
    // Backdates the part file by 25 hours, past the one-day limit.
    File(context.cacheDir, "peer-artifacts/artifact-3.part").setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000)
    // A fresh sender is used so the new upload's key agreement does not replace the one held by
    // `sender`.
    begin("artifact-4", from = ArtifactSender())
    // The sweep removed `artifact-3`'s upload, so its next chunk is refused.
    assertEquals("artifact upload is not active; restart the upload", message { append("artifact-3", 131_072, bytes.size) })
  }

  @Test
  fun todoStoreKeepsTheListAcrossActions() {
    val store = PhoneTodoStore(context)
    fun run(action: String, vararg extra: Pair<String, Any?>) = store.execute(PhoneActionRequest.fromArgs(phoneArgs(action, "a", *extra)))
    val id = run("todo.create", "title" to "Milk", "notes" to "2 litres").data["id"] as String
    run("todo.create", "title" to "Bread")
    assertEquals("Oat milk", run("todo.update", "todoId" to id, "title" to "Oat milk").data["title"])
    assertEquals(true, run("todo.complete", "todoId" to id).data["completed"])
    @Suppress("UNCHECKED_CAST")
    val todos = run("todo.list").data["todos"] as List<Map<String, Any?>>
    // Newest change first; the update kept the notes.
    assertEquals(listOf("Oat milk" to "2 litres", "Bread" to null), todos.map { it["title"] to it["notes"] })
    run("todo.delete", "todoId" to id)
    assertEquals("待办不存在", message { run("todo.complete", "todoId" to id) })
    assertEquals(1, (run("todo.list").data["todos"] as List<*>).size)
  }

  @Test
  fun calendarListsTheEventsInsideItsRange() {
    // Registers the test provider under the calendar authority, so the actions' provider calls
    // reach it.
    val calendar = Robolectric.buildContentProvider(TestCalendarProvider::class.java).create(CalendarContract.AUTHORITY).get()
    fun run(action: String, actionId: String, vararg extra: Pair<String, Any?>) =
      PhoneCalendarActions.execute(context, PhoneActionRequest.fromArgs(phoneArgs(action, actionId, *extra)))
    // The provider hands out IDs from 1, and the action returns the new event's ID as a string.
    assertEquals("1", run("calendar.create", "c1", "title" to "Standup", "startsAt" to "2025-03-03T09:00:00Z", "endsAt" to "2025-03-03T09:15:00Z").data["eventId"])
    // New events go to calendar 1.
    assertEquals(1L, calendar.events[1L]!!.getAsLong(CalendarContract.Events.CALENDAR_ID))
    run("calendar.create", "c2", "title" to "Review", "startsAt" to "2025-03-04T09:00:00Z", "endsAt" to "2025-03-04T10:00:00Z")
    @Suppress("UNCHECKED_CAST")
    val listed = run("calendar.list", "c3", "startsAt" to "2025-03-03T00:00:00Z", "endsAt" to "2025-03-04T00:00:00Z").data["events"] as List<Map<String, Any?>>
    // `Review` starts after the range ends, so only `Standup` is listed.
    assertEquals(listOf("Standup"), listed.map { it["title"] })
    // A range whose start equals its end is refused.
    assertEquals("日历结束时间必须晚于开始时间", message { run("calendar.list", "c4", "startsAt" to "2025-03-04T00:00:00Z", "endsAt" to "2025-03-04T00:00:00Z") })
    // 10:00 at +01:00 is 09:00Z, the same instant as the end, so times are compared as instants
    // and this is refused.
    assertEquals("日历结束时间必须晚于开始时间", message { run("calendar.create", "c5", "title" to "x", "startsAt" to "2025-03-04T10:00+01:00", "endsAt" to "2025-03-04T09:00Z") })
    // Deleting an event that does not exist is an error, not a silent success.
    assertEquals("没有找到要删除的日历事件", message { run("calendar.delete", "c6", "eventId" to "9") })
    assertEquals("completed", run("calendar.delete", "c7", "eventId" to "2").state)
    // Moving only the start past the stored end is refused and the event keeps its times; moving both is taken.
    assertEquals("日历结束时间必须晚于开始时间", message { run("calendar.update", "c8", "eventId" to "1", "startsAt" to "2025-03-03T10:00:00Z") })
    // The refused update left the stored start at 09:00.
    assertEquals(parsePhoneIsoTime("2025-03-03T09:00:00Z"), calendar.events[1L]!!.getAsLong(CalendarContract.Events.DTSTART))
    assertEquals("completed", run("calendar.update", "c9", "eventId" to "1", "startsAt" to "2025-03-03T10:00:00Z", "endsAt" to "2025-03-03T10:30:00Z").state)
  }
}
