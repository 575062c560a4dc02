package com.norrovel.android.brain

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.assistant.NorrovelVoiceInteractionSession
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.waitUntil
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVoiceInteractionSession
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class VoiceCallTest {
  @get:Rule val fixture = HostFixture()

  @After fun quiet() {
    ShadowAudioRecord.clearSource()
    VoiceCallOwnership.shared.stopActive("test_end")
    VoiceAppVisibility.setForeground(true)
  }

  /** The microphone: one second of a loud tone, then silence, at about eight times real time. */
  private fun speakOnce() {
    val position = AtomicInteger()
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(4)
        for (i in 0 until sizeInShorts) {
          val n = position.getAndIncrement()
          audioData[offsetInShorts + i] = if (n < 16_000) (sin(n * 0.17) * 8000).toInt().toShort() else 0
        }
        return sizeInShorts
      }
    })
  }

  private lateinit var brain: BrainActivity
  private val played = AtomicInteger()

  private fun text(id: Int) = brain.findViewById<TextView>(id).text.toString()

  private fun await(condition: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    condition()
  }

  /** Grants the microphone and the overlay, then opens the brain screen from the launcher. */
  private fun openBrain() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowSettings.setCanDrawOverlays(true)
    app.getSharedPreferences("voice_preferences", Context.MODE_PRIVATE).edit().putBoolean("speaker_verification_enabled", false).commit()
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
    speakOnce()
    val main = Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup().get()
    main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_global, 0)
    brain = Robolectric.buildActivity(BrainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    await { text(R.id.connectionStatus) == brain.getString(R.string.connected) }
  }

  @Test
  fun callSendsCapturedAudioAndShowsAndPlaysTheAnswer() {
    openBrain()
    brain.findViewById<TextView>(R.id.modeButton).performClick()
    // The host heard about a second of loud audio and answered; its answer is shown and played.
    await { "Turn 1: you sent" in text(R.id.voiceBrainCaption) && played.get() > 0 }
    val heard = Regex("Heard (\\d+\\.\\d+) s of audio at -(\\d+) dBFS").find(text(R.id.voiceUserCaption))!!
    check(heard.groupValues[1].toDouble() in 1.0..2.5) { heard.value }
    check(VoiceCallUiState.current().active)
  }

  @Test
  fun dictationFillsTheComposer() {
    openBrain()
    brain.findViewById<TextView>(R.id.silentModeButton).performClick()
    await { text(R.id.silentModeButton) == brain.getString(R.string.dictation_stop) }
    Thread.sleep(1500)
    brain.findViewById<TextView>(R.id.silentModeButton).performClick()
    await { text(R.id.composerInput).startsWith("Heard ") && text(R.id.silentModeButton) == brain.getString(R.string.dictation_title) }
    check(" dBFS" in text(R.id.composerInput)) { text(R.id.composerInput) }
  }

  @Test
  fun overlayShowsInTheBackgroundAndEndsTheCall() {
    openBrain()
    brain.findViewById<TextView>(R.id.modeButton).performClick()
    await { VoiceCallUiState.current().active }
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val service = Robolectric.buildService(VoiceCallOverlayService::class.java, started).create().startCommand(0, 1).get()
    check(!VoiceCallUiState.current().overlayVisible)
    VoiceAppVisibility.setForeground(false)
    await { VoiceCallUiState.current().overlayVisible }
    val overlay = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.last() as ViewGroup
    overlay.getChildAt(1).performClick()
    check(shadowOf(service).nextStartedActivity.component?.className == BrainActivity::class.java.name)
    overlay.getChildAt(overlay.childCount - 1).performClick()
    await { !VoiceCallUiState.current().active && !VoiceCallUiState.current().overlayVisible }
  }

  @Test
  fun assistantStartsACall() {
    val app = RuntimeEnvironment.getApplication()
    SettingsStore.applyDebugIntent(app, fixture.intent())
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowSettings.setCanDrawOverlays(true)
    app.getSharedPreferences("voice_preferences", Context.MODE_PRIVATE).edit().putBoolean("speaker_verification_enabled", false).commit()
    speakOnce()
    val session = NorrovelVoiceInteractionSession(app)
    val shadow = Shadow.extract<ShadowVoiceInteractionSession>(session)
    shadow.create()
    session.onShow(null, 0)
    brain = Robolectric.buildActivity(BrainActivity::class.java, shadow.lastAssistantActivityIntent).setup().get()
    await { VoiceCallUiState.current().active && "Turn 1: you sent" in text(R.id.voiceBrainCaption) }
  }
}
