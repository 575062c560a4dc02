/*
 * Tests the voice settings screen and the stores and maths behind it. One test walks from the
 * launcher to the brain screen and then to VoiceProfileActivity through the menus. On that screen
 * it saves changed fields to VoiceSettingsStore and TrafficSettings, records and deletes a
 * voiceprint in VoiceProfileStore, and opens the camera permission, the brain tools and a model
 * download that fails. The other tests use the stores and VoiceEmbedding directly: save validation
 * that leaves stored settings unchanged, embedding averaging and similarity, and the consent,
 * deduplication, redaction and retention rules of VoiceBoundaryLearningStore.
 */
package com.norrovel.android.brain

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.data.TrafficSettings
import com.norrovel.android.protocol.BrainModelTier
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.refuseWebRequests
import com.norrovel.android.testing.speak
import com.norrovel.android.testing.visibleText
import com.norrovel.android.testing.waitUntil
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class VoiceProfileTest {
  @get:Rule val fixture = HostFixture()
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Clears the synthetic microphone source that speak() set, so no audio carries over into the
   * next test.
   */
  @After fun quiet() = ShadowAudioRecord.clearSource()


  /** Opens the voice settings from the brain screen's menu, the brain screen from the launcher. */
  private fun openFromBrainMenu(): VoiceProfileActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup().get()
    main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_global, 0)
    val brain = Robolectric.buildActivity(BrainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    // Waits for the host's tool catalog to arrive before opening the settings, so the voice screen
    // starts with the host's data already loaded.
    waitUntil { BrainToolCatalogState.snapshot().isNotEmpty() }
    brain.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_voice_profile, 0)
    return Robolectric.buildActivity(VoiceProfileActivity::class.java, shadowOf(brain).nextStartedActivity).setup().get()
  }

  @Test
  fun savesWhatIsChangedRecordsAVoiceprintAndOpensTheBrainTools() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val screen = openFromBrainMenu()
    fun <T : View> view(id: Int): T = screen.findViewById(id)
    // The host's voice usage, from the brain screen's snapshot.
    assertEquals(screen.getString(R.string.voice_usage_detail, 0, 0L, 0.0, 0.0), view<TextView>(R.id.voiceUsageDetail).text.toString())
    // Calls the dropdown's item listener with a position directly, so no popup is needed; position
    // 1 of the interaction list gives WAKE_WORD and position 2 of the sensitivity list gives
    // SENSITIVE.
    fun pick(id: Int, position: Int) = view<MaterialAutoCompleteTextView>(id).onItemClickListener.onItemClick(null, null, position, 0)
    view<TextView>(R.id.sendKeywordInput).text = "go"
    pick(R.id.voiceInteractionInput, 1)
    pick(R.id.noiseSensitivityInput, 2)
    // One click leaves keepScreenAwake false and the traffic saver enabled, so they start on and
    // off; the tier button switches the silent tier to DEEP.
    view<View>(R.id.keepScreenAwakeSwitch).performClick()
    view<View>(R.id.backgroundTrafficSaver).performClick()
    view<View>(R.id.silentModelTierButton).performClick()
    view<View>(R.id.saveSettingsButton).performClick()
    val saved = VoiceSettingsStore(app).load()
    assertEquals("go", saved.sendKeyword)
    assertEquals(VoiceInteractionMode.WAKE_WORD, saved.interactionMode)
    assertEquals(VoiceNoiseSensitivity.SENSITIVE, saved.noiseSensitivity)
    assertFalse(saved.keepScreenAwake)
    assertEquals(BrainModelTier.DEEP, saved.silentModelTier)
    assertTrue(TrafficSettings.enabled(app))

    // Three utterances make one voiceprint.
    speak(period = 56_000)
    view<View>(R.id.recordButton).performClick()
    // Recording finishes only after the third utterance, so the profile is polled for up to the
    // 20_000 limit.
    waitUntil(20_000) { VoiceProfileStore(app).load() != null }
    assertEquals(screen.getString(R.string.voice_profile_ready), view<TextView>(R.id.status).text.toString())
    view<View>(R.id.deleteButton).performClick()
    assertNull(VoiceProfileStore(app).load())

    view<View>(R.id.cameraPermissionButton).performClick()
    // The camera button asks for exactly one permission, the camera.
    assertEquals(Manifest.permission.CAMERA, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
    view<View>(R.id.brainToolsButton).performClick()
    assertEquals(BrainToolsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    // The boundary model's server is out of reach here: the download reports its failure.
    refuseWebRequests()
    view<View>(R.id.boundaryModelButton).performClick()
    // Its snackbar waits for the earlier ones to time out, so the clock moves on.
    waitUntil {
      // Each poll advances the clock by 2 s so the earlier snackbars time out and the failure one
      // can appear.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
      visibleText(screen.window.decorView).any { it.startsWith(screen.getString(R.string.voice_boundary_prepare_failed)) }
    }
    // After the failure the button is enabled again so the download can be retried.
    assertTrue(view<View>(R.id.boundaryModelButton).isEnabled)
  }

  @Test
  fun settingsRoundTripAndARejectedValueWritesNothing() {
    val store = VoiceSettingsStore(app)
    // Set before saving so the result shows that save() keeps fields it has no parameter for.
    store.setSilentMode(true)
    val saved = store.save(
      sendKeyword = " 好了！", playbackRate = 2.0f, provider = VoiceProviderPreference.VOLCENGINE,
      speakerVerificationEnabled = false, technicalTermsText = "llm, LLM;  Claude   Code", keepScreenAwake = false,
      noiseFilterEnabled = false, noiseSensitivity = VoiceNoiseSensitivity.BALANCED,
      interactionMode = VoiceInteractionMode.WAKE_WORD, wakeWord = "小桥小桥", stopWords = listOf("好了"),
    )
    // Reloading must give back an equal value, so what save() returns is exactly what it stored.
    assertEquals(saved, store.load())
    // The keyword is stored trimmed, without its leading space or trailing punctuation.
    assertEquals("好了", saved.sendKeyword)
    // Terms split on commas and semicolons, with runs of spaces collapsed; "LLM" is dropped as a
    // duplicate of "llm", so case is ignored and the first spelling kept.
    assertEquals(listOf("llm", "Claude Code"), saved.technicalTerms)
    // Fields save() does not take are kept.
    assertTrue(saved.silentMode)
    // Each call changes one thing from an accepted save: an empty keyword, a playback rate of 1.1
    // where 1.0 and 2.0 pass, or the wake word "hey".
    for (bad in listOf<() -> Unit>(
      { store.save("", 2.0f, VoiceProviderPreference.AUTO, true, "", true, true, VoiceNoiseSensitivity.SENSITIVE) },
      { store.save("ok", 1.1f, VoiceProviderPreference.AUTO, true, "", true, true, VoiceNoiseSensitivity.SENSITIVE) },
      { store.save("ok", 1.0f, VoiceProviderPreference.AUTO, true, "", true, true, VoiceNoiseSensitivity.SENSITIVE, wakeWord = "hey") },
    )) {
      assertTrue(runCatching(bad).isFailure)
      // A rejected save throws before writing, so the stored settings still equal the earlier
      // save.
      assertEquals(saved, store.load())
    }
  }

  @Test
  fun embeddingsAverageAsUnitVectorsAndMismatchesScoreLowest() {
    // The loud sample counts no more than the quiet one.
    assertArrayEquals(floatArrayOf(0.70710677f, 0.70710677f), VoiceEmbedding.average(listOf(floatArrayOf(100f, 0f), floatArrayOf(0f, 1f))), 1e-6f)
    // A zero vector stays zero rather than dividing by its zero length.
    assertArrayEquals(floatArrayOf(0f, 0f), VoiceEmbedding.normalize(floatArrayOf(0f, 0f)), 0f)
    // (2, 4) points the same way as (1, 2), so their similarity is 1 whatever the scale.
    assertEquals(1f, VoiceEmbedding.similarity(floatArrayOf(1f, 2f), floatArrayOf(2f, 4f)), 1e-6f)
    // Vectors of different lengths score -1, the lowest possible similarity, instead of throwing,
    // while averaging them throws.
    assertEquals(-1f, VoiceEmbedding.similarity(floatArrayOf(1f, 2f), floatArrayOf(1f)))
    assertTrue(runCatching { VoiceEmbedding.average(listOf(floatArrayOf(1f), floatArrayOf(1f, 2f))) }.isFailure)
  }

  @Test
  fun boundarySamplesAreKeptOnlyWhileLearningIsOnAndFor30Days() {
    val store = VoiceBoundaryLearningStore(app)
    fun example() = VoiceBoundaryLearningStore.Example(
      UUID.randomUUID().toString(), VoiceBoundaryLearningStore.Label.MANUAL_END, "", "", "token: abc123 ok", "v1",
    )
    // Recording is refused until boundary learning is turned on in the voice settings.
    assertFalse(store.record(example()))
    VoiceSettingsStore(app).setBoundaryLearningEnabled(true)
    val first = example()
    assertTrue(store.record(first))
    // A second record with the same event id is refused as a duplicate.
    assertFalse(store.record(first))
    assertTrue(store.record(example()))
    assertEquals(2, store.entries().size)
    // "token: abc123" is stored as "token=[redacted]", so the value is not kept.
    assertTrue("token=[redacted] ok" in store.entries().first())
    assertTrue(store.delete(first.eventId))
    assertEquals(1, store.entries().size)
    // Reading at a time past RETENTION_MS plus a minute returns nothing, so expired entries are
    // filtered out by age.
    assertTrue(store.entries(System.currentTimeMillis() + VoiceBoundaryLearningStore.RETENTION_MS + 60_000).isEmpty())
    assertTrue(store.record(example()))
    // Clearing also turns learning off in the settings, so later records are refused again.
    store.disableAndClear()
    assertTrue(store.entries().isEmpty())
    assertFalse(VoiceSettingsStore(app).load().boundaryLearningEnabled)
  }
}
