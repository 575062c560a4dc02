/*
 * Covers the brain tool catalog reached from voice settings, the phone-action policy rows and
 * their conversation approvals, and personal turn control. For turn control, the tests label
 * recorded turns on PersonalControlActivity and sync with the host, train ControlModel locally and
 * validate the models the host sends, and check PersonalControlStore's rules on revisions, consent
 * and erasure. Screen tests find controls by their shown text and wait for the store and screen to
 * agree. The model and store parts call ControlModel and PersonalControlStore directly.
 */
package com.norrovel.android.brain

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.brain.personalization.ControlFeedback
import com.norrovel.android.brain.personalization.ControlModel
import com.norrovel.android.brain.personalization.PersonalControlActivity
import com.norrovel.android.brain.personalization.PersonalControlStore
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.peer.PhoneActionAuthorizationDecision
import com.norrovel.android.peer.PhoneActionPolicyStore
import com.norrovel.android.peer.PhoneActionRequest
import com.norrovel.android.protocol.BrainToolDescriptorInfo
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.phoneArgs
import com.norrovel.android.testing.visibleText
import com.norrovel.android.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PersonalizationTest {
  /**
   * The host that the screens connect to, and that the sync tests exchange models with.
   */
  @get:Rule val fixture = HostFixture()

  private val app = RuntimeEnvironment.getApplication()
  /**
   * Two six-value feature vectors used as opposite examples for recording turns, training and
   * probing models.
   */
  private val loud = listOf(0.9, 0.8, 0.1, 0.0, 1.0, 1.0)
  private val quiet = listOf(0.1, 0.0, 1.0, 1.0, 0.0, 0.0)

  /** The shown views under view whose text is text, in layout order. */
  private fun labelled(view: View, text: String): List<View> = when {
    // Hidden subtrees are skipped. The tree is walked depth-first, so matches come in layout
    // order, and a TextView counts only on an exact text match.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view).filter { it.text.toString() == text }
    view is ViewGroup -> (0 until view.childCount).flatMap { labelled(view.getChildAt(it), text) }
    else -> emptyList()
  }

  @Test
  fun brainToolsOpenFromTheVoiceSettingsWithTheHostsCatalog() {
    // Empties the shared catalog first, so the wait below can only pass once the host's catalog
    // has arrived.
    BrainToolCatalogState.update(emptyList())
    val main = Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup().get()
    main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_global, 0)
    val brain = Robolectric.buildActivity(BrainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    waitUntil { BrainToolCatalogState.snapshot().isNotEmpty() }
    // Brain screen, then voice profile, then brain tools: each screen is built from the intent its
    // predecessor started.
    brain.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_voice_profile, 0)
    val voice = Robolectric.buildActivity(VoiceProfileActivity::class.java, shadowOf(brain).nextStartedActivity).setup().get()
    voice.findViewById<View>(R.id.brainToolsButton).performClick()
    val tools = Robolectric.buildActivity(BrainToolsActivity::class.java, shadowOf(voice).nextStartedActivity).setup().get()
    val text = visibleText(tools.findViewById(R.id.brainToolList))
    // The collected text serves as the failure message, so a miss shows what was listed.
    assertTrue(text.toString(), "Run a command" in text && "Worker · Category: agent · Name: run_command" in text)
    assertTrue(text.toString(), "Lists the host's sessions and their states" in text)
    assertFalse(tools.findViewById<View>(R.id.brainToolsEmpty).isShown)
  }

  @Test
  fun onlyThePhoneActionToolListsPoliciesAndRevokesApprovals() {
    // Phone actions comes second here, yet the list is expected to show it first.
    BrainToolCatalogState.update(listOf(
      BrainToolDescriptorInfo("agent_list", "Sessions", "Lists sessions", "agent", "direct", "none"),
      BrainToolDescriptorInfo("phone_action", "Phone actions", "Alarms, calendar, todos", "device", "worker", "device"),
    ))
    val tools = Robolectric.buildActivity(BrainToolsActivity::class.java).setup().get()
    val list = tools.findViewById<LinearLayout>(R.id.brainToolList)
    // The destructuring takes the list's first two rows: phone actions, then sessions.
    val (phone, sessions) = (0 until list.childCount).map { list.getChildAt(it) }
    assertEquals("Phone actions", phone.findViewById<TextView>(R.id.brainToolName).text.toString())
    assertTrue(phone.findViewById<View>(R.id.brainToolApproval).isShown)
    assertFalse(sessions.findViewById<View>(R.id.brainToolPolicySection).isShown)
    val rows = phone.findViewById<LinearLayout>(R.id.phoneActionPolicyList)
    // One policy row per known phone action.
    assertEquals(PhoneActionRequest.actions.size, rows.childCount)
    rows.getChildAt(PhoneActionRequest.actions.indexOf("todo.create")).findViewById<View>(R.id.phoneActionPolicyConversation).performClick()
    val store = PhoneActionPolicyStore(app)
    val request = PhoneActionRequest.fromArgs(phoneArgs("todo.create", "a1", "title" to "Milk"))
    // A conversation grant makes the store allow the request, and the revoke button returns it to
    // requiring approval.
    store.grantConversation(request)
    assertEquals(PhoneActionAuthorizationDecision.ALLOW, store.decision(request))
    phone.findViewById<View>(R.id.revokeConversationApprovalsButton).performClick()
    assertEquals(PhoneActionAuthorizationDecision.REQUIRE_APPROVAL, store.decision(request))
  }

  @Test
  fun labelledTurnsSyncWithTheHostAndItsModelIsApplied() {
    // applyDebugIntent stores the fixture's connection settings before the activity opens, so its
    // sync goes to this host and the hostId read at the end names it.
    val intent = fixture.intent(PersonalControlActivity::class.java)
    SettingsStore.applyDebugIntent(app, intent)
    val controller = Robolectric.buildActivity(PersonalControlActivity::class.java, intent).setup()
    val root = controller.get().window.decorView
    val store = PersonalControlStore(app)
    // Waits until at least index + 1 views show the text, then clicks the one at index. Index 1
    // picks the second "No".
    fun tap(text: String, index: Int = 0) { waitUntil { labelled(root, text).size > index }; labelled(root, text)[index].performClick() }
    // A sync counts as done when the model has the given sample count, the model version ends with
    // the store's current revision, and the synced text is shown.
    fun synced(samples: Int) = waitUntil {
      val model = store.model()
      model.samples == samples && model.version == "stand-in-${store.snapshot().getLong("revision")}" &&
        visibleText(root).contains(app.getString(R.string.voice_learning_synced))
    }

    tap(app.getString(R.string.voice_learning_adaptive))
    assertTrue(VoiceSettingsStore(app).load().adaptiveTurnControl)
    tap(app.getString(R.string.voice_boundary_learning))
    synced(0)
    tap(app.getString(R.string.voice_learning_context_consent))
    // Until the switch's change is stored, the earlier sync's state would pass for this one's.
    waitUntil { store.snapshot().optBoolean("contextConsent") }
    synced(0)
    // Accepted because consent was given on screen, and it keeps the turn's text and context.
    assertTrue(store.record("call-1", loud, text = "turn on the lights", context = "brain: hello"))
    // Cycling the lifecycle makes the screen show the newly recorded turn.
    controller.pause().stop().start().resume()
    waitUntil { visibleText(root).any { "turn on the lights" in it } }
    // The first Yes and the second No label the recorded turn. The model built from those labels
    // rates loud as addressed and not finished, as asserted below.
    tap(app.getString(R.string.voice_learning_yes))
    synced(1)
    tap(app.getString(R.string.voice_learning_no), 1)
    synced(2)

    val model = store.model()
    assertTrue(model.probability("addressed", loud) > 0.5)
    assertTrue(model.probability("finished", loud) < 0.5)
    // Once synced, nothing is pending for the current host.
    assertFalse(store.needsSync(SettingsStore.load(app).hostId))
  }

  @Test
  fun controlModelTrainsTowardsItsLabelsAndChecksWhatTheHostSends() {
    // Ten rows for "addressed" that alternate loud labelled 1 and quiet labelled 0.
    val rows = List(10) { ControlFeedback("r$it", "g", 0L, if (it % 2 == 0) loud else quiet, "addressed", if (it % 2 == 0) 1 else 0) }
    val model = ControlModel.train(rows, "local-2")
    assertEquals(10, model.samples)
    assertTrue(model.probability("addressed", loud) > 0.5 && model.probability("addressed", quiet) < 0.5)
    // With no "finished" labels, that probability is exactly 0.5.
    assertEquals(0.5, model.probability("finished", loud), 0.0)
    // Training ignores row order: the reversed rows give an equal model.
    assertEquals(ControlModel.train(rows.reversed(), "local-2"), model)

    // A wire model with schema 1, mode "shadow" and seven weights per question. The integer
    // weights come back as doubles.
    val wire = mapOf("schema" to 1, "mode" to "shadow", "version" to "h", "samples" to 3, "addressed" to List(7) { 0.5 }, "finished" to List(7) { -1 })
    assertEquals(ControlModel("h", 3, List(7) { 0.5 }, List(7) { -1.0 }), ControlModel.fromWire(wire))
    // Each of these fails to parse: mode "active", a fractional sample count, weights of 5.0, and
    // a six-weight list.
    for (bad in listOf(wire + ("mode" to "active"), wire + ("samples" to 2.5), wire + ("addressed" to List(7) { 5.0 }), wire + ("finished" to List(6) { 0 })))
      assertTrue(bad.toString(), runCatching { ControlModel.fromWire(bad) }.isFailure)
    // A revision is accepted as a whole number such as 7.0. Zero, a fraction, 2^53, a string and
    // null are refused.
    assertEquals(7L, ControlModel.wireRevision(7.0))
    for (bad in listOf(0L, 2.5, 1L shl 53, "7", null)) assertTrue(runCatching { ControlModel.wireRevision(bad) }.isFailure)
  }

  @Test
  fun storeTakesHostModelsOnlyForItsRevisionAndErasesOnRevoke() {
    val store = PersonalControlStore(app)
    // Before consent, record refuses the turn and nothing needs syncing.
    assertFalse(store.record("g", loud))
    assertFalse(store.needsSync("h"))
    store.contextConsent(true)
    assertTrue(store.record("g", loud, text = "hello", context = "before"))
    // A turn dated 31 days back is accepted by record, yet only one observation, the "hello" one,
    // remains.
    assertTrue(store.record("g", quiet, now = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000))
    val observation = PersonalControlStore.objects(store.snapshot().getJSONArray("observations")).single()
    store.label(observation.getString("id"), "addressed", 1)
    // The revision is read after labelling, since applyHost takes a model only for the current
    // revision.
    val revision = store.snapshot().getLong("revision")
    @Suppress("UNCHECKED_CAST")
    val sample = (store.request("q")["samples"] as List<Map<String, Any>>).single()
    // With context consent, the sync request carries the turn's text with its label.
    assertEquals("hello" to 1, sample["text"] to sample["label"])

    val hostModel = mapOf("schema" to 1, "mode" to "shadow", "version" to "host", "samples" to 1, "addressed" to List(7) { 1 }, "finished" to List(7) { 0 })
    assertFalse(store.applyHost(revision - 1, hostModel))
    assertTrue(store.applyHost(revision, hostModel))
    assertEquals("host", store.model().version)
    // Applying a host model leaves a sync pending until the host acknowledges this same revision.
    assertTrue(store.needsSync("h"))
    assertFalse(store.acknowledge("h", revision - 1))
    assertTrue(store.acknowledge("h", revision))
    assertFalse(store.needsSync("h"))

    // Withdrawing context consent strips the text from stored feedback.
    store.contextConsent(false)
    assertFalse(PersonalControlStore.objects(store.snapshot().getJSONArray("feedback")).single().has("text"))
    // A null label removes the feedback, and that change again needs syncing.
    store.label(observation.getString("id"), "addressed", null)
    assertEquals(0, store.snapshot().getJSONArray("feedback").length())
    assertTrue(store.needsSync("h"))
    // Withdrawing consent erases observations, feedback and the model, and a host model for the
    // erased revision is then refused.
    store.consent(false)
    val erased = store.snapshot()
    assertEquals(0 to 0, erased.getJSONArray("observations").length() to erased.getJSONArray("feedback").length())
    assertEquals(ControlModel(), store.model())
    assertFalse(store.applyHost(erased.getLong("revision"), hostModel))
  }
}
