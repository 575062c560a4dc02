/*
 * Runs the brain screen's voice call end to end under Robolectric against a HostFixture host, with
 * synthetic speech from speak() as the microphone. Each test grants the microphone and overlay
 * permissions and opens BrainActivity through the launcher's menu, or in one case through the
 * assistant session. It then polls the main looper until the views or the shared VoiceCallUiState
 * reach the expected state. Call ownership, app visibility and the recorded source are
 * process-wide, so quiet() resets them after every test to keep one test's call out of the next.
 */
package com.norrovel.android.brain

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.R as MaterialR
import com.google.android.material.appbar.MaterialToolbar
import com.norrovel.android.MainActivity
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.assistant.NorrovelVoiceInteractionSession
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.refuseWebRequests
import com.norrovel.android.testing.speak
import com.norrovel.android.testing.tapPopupItem
import com.norrovel.android.testing.waitUntil
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVoiceInteractionSession
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * The 411dp width is the screen that the End button's fit check measures the call row against.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class VoiceCallTest {
  @get:Rule val fixture = HostFixture()

  /**
   * Clears the recorded source first so no more audio is captured, stops any call still owned, and
   * restores foreground visibility, which the overlay tests set to false.
   */
  @After fun quiet() {
    ShadowAudioRecord.clearSource()
    VoiceCallOwnership.shared.stopActive("test_end")
    VoiceAppVisibility.setForeground(true)
  }


  private lateinit var screen: ActivityController<BrainActivity>
  private lateinit var brain: BrainActivity
  /**
   * Counts bytes handed to any AudioTrack through the listener that openBrain registers; a value
   * above zero means some reply audio was played.
   */
  private val played = AtomicInteger()

  private fun text(id: Int) = brain.findViewById<TextView>(id).text.toString()

  private fun click(id: Int) = brain.findViewById<View>(id).performClick()

  /**
   * Each poll advances the main looper by 20 ms so posted and delayed UI work runs between checks;
   * waitUntil stops polling at its 20_000 limit.
   */
  private fun await(condition: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    condition()
  }

  /** Grants the microphone and the overlay, then opens the brain screen from the launcher and waits for its first snapshot. */
  private fun openBrain() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowSettings.setCanDrawOverlays(true)
    // Uses commit() rather than apply() so the flag is already written when the activities start
    // and read it.
    app.getSharedPreferences("voice_preferences", Context.MODE_PRIVATE).edit().putBoolean("speaker_verification_enabled", false).commit()
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
    // Sets the ShadowAudioRecord source that the call captures, and that quiet() clears again.
    speak()
    val main = Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup().get()
    // The toolbar's global action starts BrainActivity, and that started intent is replayed into a
    // new controller so the screen gets whatever extras MainActivity put on it.
    main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_global, 0)
    screen = Robolectric.buildActivity(BrainActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    brain = screen.get()
    // The first snapshot tells which workflows (dictation among them) the host supports.
    await { text(R.id.connectionStatus) == brain.getString(R.string.connected) && !brain.findViewById<View>(R.id.progress).isShown }
  }

  @Test
  fun callSendsCapturedAudioAndShowsAndPlaysTheAnswer() {
    // Started before the screen opens so that the session is among the rows of the first turn's
    // tool card.
    val session = fixture.host.startSession("shell")
    openBrain()
    brain.findViewById<TextView>(R.id.modeButton).performClick()
    // The host heard about a second of loud audio and answered; its answer is shown and played.
    await { "Turn 1: you sent" in text(R.id.voiceBrainCaption) && played.get() > 0 }
    // The user caption echoes what the host measured; for example, "Heard 1.35 s of audio at -20
    // dBFS" gives group 1 as "1.35", which falls inside 1.0..2.5.
    val heard = Regex("Heard (\\d+\\.\\d+) s of audio at -(\\d+) dBFS").find(text(R.id.voiceUserCaption))!!
    check(heard.groupValues[1].toDouble() in 1.0..2.5) { heard.value }
    // The turn's tool card lists the host's sessions: a row opens that session's terminal, and the call goes on.
    val rows = brain.findViewById<View>(R.id.voiceToolResult).findViewById<ViewGroup>(R.id.rows)
    await { rows.isShown && rows.childCount > 0 }
    rows.getChildAt(0).performClick()
    val terminal = shadowOf(brain).nextStartedActivity
    // The row's intent must target TerminalActivity and carry the id of the session started above.
    check(terminal.component?.className == TerminalActivity::class.java.name && terminal.getStringExtra("session_id") == session.sessionId)
    // Pausing, starting the terminal, then stopping follows the real order of leaving the brain
    // screen, so the check that follows shows that stopping the screen does not end the call.
    screen.pause()
    Robolectric.buildActivity(TerminalActivity::class.java, terminal).setup()
    screen.stop()
    check(VoiceCallUiState.current().active)
  }

  /** Starts a call and waits until the stand-in's voice session is ready. */
  private fun startCall() {
    openBrain()
    click(R.id.modeButton)
    await { brain.findViewById<View>(R.id.voiceProviderStatus).contentDescription.contains("stand-in") }
  }

  @Test
  fun inCallControlsApplyToTheCallAndReachTheHost() {
    val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
    // The builder gives every device id 0; the earpiece gets its own.
    val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
    // AudioDeviceInfo has no setter for the id, so reflection writes it through the
    // mPort.mHandle.mId chain.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(earpiece, "mPort"), "mHandle"), "mId", 1)
    // Only the earpiece and the speaker are offered, so turning the speaker off can only route to
    // the earpiece.
    shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
    startCall()
    await { "Turn 1: you sent" in text(R.id.voiceBrainCaption) && played.get() > 0 }
    // The speakerphone (on by default) goes off, on the route and in the settings.
    click(R.id.voiceSpeakerButton)
    // Both the live communication device and the stored setting are checked, since the button must
    // change the route and persist the choice.
    check(audio.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && !VoiceSettingsStore(brain).load().speakerphoneEnabled)
    // Picks the volcengine provider from the status popup; the expected description is that
    // provider's active string, formatted with the provider label the call reports and 0.
    click(R.id.voiceProviderStatus)
    tapPopupItem(brain.getString(R.string.voice_provider_volcengine))
    await { brain.findViewById<View>(R.id.voiceProviderStatus).contentDescription == brain.getString(R.string.voice_provider_active_volcengine, "stand-in", 0) }
    // An image picked mid-call goes to the host's voice session, which acknowledges it.
    val image = Uri.parse("content://photos/1")
    // The resolver serves 64 zero bytes for this URI, so the attachment has readable content
    // without a real image.
    shadowOf(brain.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(ByteArray(64)) }
    click(R.id.voiceAttachButton)
    // Answers the picker that the attach button started with the chosen URI, as the platform
    // would.
    shadowOf(brain).receiveResult(shadowOf(brain).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
    await { text(R.id.voiceBrainCaption) == "1 image(s) attached" }
    // Text-only replies: the next turn is answered in text, with no audio played. The app segments
    // this call itself, so the sentence gets one reply, at the app's commit, which carries its audio.
    val playedBefore = played.get()
    click(R.id.voiceTextButton)
    speak()
    await { "Turn 1: you sent" in text(R.id.voiceBrainCaption) }
    // The sleep runs in real time so background audio work has time to finish before the main
    // looper is drained; any reply audio that came late would then already be counted when the
    // byte total is compared.
    Thread.sleep(2_000)
    shadowOf(Looper.getMainLooper()).idle()
    check(played.get() == playedBefore)
    check("Turn 1: you sent" in text(R.id.voiceBrainCaption) && " dBFS" in text(R.id.voiceUserCaption)) { text(R.id.voiceUserCaption) }
    // The call row fits the screen, End included.
    val end = brain.findViewById<View>(R.id.voiceEndButton)
    // The failure message prints the button's bounds so an overflowing row shows how far End
    // sticks out.
    check(end.isShown && end.width >= end.minimumWidth && end.right <= (end.parent as View).width) { "End at ${end.left}..${end.right}" }
    click(R.id.voiceEndButton)
    // Checked without waiting, so ending the call clears the active state at once.
    check(!VoiceCallUiState.current().active)
  }

  @Test
  fun wakeWordModeShowsTheFailedModelDownloadThenWaitsForTheWakeWord() {
    startCall()
    click(R.id.voiceInteractionMode)
    tapPopupItem(brain.getString(R.string.voice_mode_wake_word))
    // Choosing wake-word mode shows the preparation panel because the on-device model is not yet
    // in place.
    check(brain.findViewById<View>(R.id.boundaryPreparation).isShown)
    // The model's server is out of reach here.
    refuseWebRequests()
    click(R.id.boundaryPrepareButton)
    await { text(R.id.boundaryPreparationStatus) == brain.getString(R.string.voice_boundary_prepare_failed) }
    // After the failed download the button offers the download again.
    check(text(R.id.boundaryPrepareButton) == brain.getString(R.string.voice_boundary_prepare_download))
    // With the model in place (files of its sizes and the verified marker), the call waits on the
    // device for the wake word, which the stand-in spotter never hears.
    val model = BoundaryModelFiles(brain).directory.apply { mkdirs() }
    // setLength makes files of exactly these sizes without writing their bytes.
    mapOf("model.int8.onnx" to 239_233_841L, "tokens.txt" to 315_894L).forEach { (name, size) -> RandomAccessFile(File(model, name), "rw").use { it.setLength(size) } }
    // The marker's name and content both carry the current REVISION.
    File(model, "verified-${BoundaryModelFiles.REVISION}").writeText(BoundaryModelFiles.REVISION)
    // Preparing again finds the files and the marker, so this time no download is attempted.
    click(R.id.boundaryPrepareButton)
    // Speech goes through the on-device gate (at the standby level) and opens nothing.
    speak()
    // Waiting first for a level above zero and then for zero shows that the speech reached the
    // gate and ended, and that the call then stayed waiting.
    await { VoiceCallUiState.current().level > 0f }
    await { VoiceCallUiState.current().level == 0f }
    check(VoiceCallUiState.current().active && VoiceCallUiState.current().mode == VoiceLevelView.Mode.WAITING_WAKE)
    // The hint is formatted with the configured wake word.
    check(text(R.id.voiceUserCaption) == brain.getString(R.string.voice_wake_hint, "你好小桥"))
  }

  @Test
  fun screenCaptureFromTheOverlayReportsToTheCall() {
    startCall()
    // Starting the call also started the overlay service; its intent is taken here to build the
    // service.
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val overlayService = Robolectric.buildService(VoiceCallOverlayService::class.java, started).create().startCommand(0, 1).get()
    // Sending the app to the background is what makes the overlay show.
    VoiceAppVisibility.setForeground(false)
    await { VoiceCallUiState.current().overlayVisible }
    // The overlay is the last view the service added to its window manager.
    val overlay = Shadow.extract<ShadowWindowManagerImpl>(overlayService.getSystemService(WindowManager::class.java)).views.last() as ViewGroup
    overlay.getChildAt(3).performClick() // capture the screen
    // The capture button starts VoiceOverlayActionActivity to ask for consent.
    val action = Robolectric.buildActivity(VoiceOverlayActionActivity::class.java, shadowOf(overlayService).nextStartedActivity).setup().get()
    // The user consents; the platform hands back a projection token.
    val token = object : Binder() {
      override fun queryLocalInterface(descriptor: String): IInterface =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
          when (method.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; else -> null }
        } as IInterface
    }
    // The token is put under the extra key that MediaProjectionManager reads from the consent
    // result.
    val consent = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    shadowOf(action).receiveResult(shadowOf(action).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent)
    // Consent starts VoiceScreenCaptureService, which is built from the intent that the action
    // activity sent.
    val capture = Robolectric.buildService(VoiceScreenCaptureService::class.java, shadowOf(action).nextStartedService).create().startCommand(0, 1).get()
    // The mirrored screen draws one frame into the capture's surface. Robolectric's ImageReader
    // hands it out with no pixel planes, so the encoding fails and the call shows that failure.
    val reader = VoiceScreenCaptureService::class.java.getDeclaredField("reader").apply { isAccessible = true }.get(capture) as ImageReader
    reader.surface.lockCanvas(null).let { canvas -> canvas.drawColor(Color.BLUE); reader.surface.unlockCanvasAndPost(canvas) }
    // Formatting the failure string with an empty argument gives its fixed prefix, so the check
    // ignores the error detail after it.
    await { brain.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.startsWith(brain.getString(R.string.voice_overlay_attachment_failed, "")) == true }
  }

  @Test
  fun dictationFillsTheComposer() {
    openBrain()
    brain.findViewById<TextView>(R.id.silentModeButton).performClick()
    // While recording, the button shows the stop label.
    await { text(R.id.silentModeButton) == brain.getString(R.string.dictation_stop) }
    // About 1.5 s of real time passes so some audio is captured before dictation stops.
    Thread.sleep(1500)
    brain.findViewById<TextView>(R.id.silentModeButton).performClick()
    // Stopping sends the audio, and the host's "Heard ..." transcript replaces the composer's text
    // while the button returns to its title.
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
    // The overlay stays hidden while the app is in the foreground, even with a call running.
    check(!VoiceCallUiState.current().overlayVisible)
    VoiceAppVisibility.setForeground(false)
    await { VoiceCallUiState.current().overlayVisible }
    val overlay = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.last() as ViewGroup
    // Child 1 brings the brain screen back; the last child ends the call, which also hides the
    // overlay.
    overlay.getChildAt(1).performClick()
    check(shadowOf(service).nextStartedActivity.component?.className == BrainActivity::class.java.name)
    overlay.getChildAt(overlay.childCount - 1).performClick()
    await { !VoiceCallUiState.current().active && !VoiceCallUiState.current().overlayVisible }
  }

  @Test
  fun assistantStartsACall() {
    val app = RuntimeEnvironment.getApplication()
    // Points the settings at the fixture host directly, since this path never opens MainActivity.
    SettingsStore.applyDebugIntent(app, fixture.intent())
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowSettings.setCanDrawOverlays(true)
    app.getSharedPreferences("voice_preferences", Context.MODE_PRIVATE).edit().putBoolean("speaker_verification_enabled", false).commit()
    speak()
    val session = NorrovelVoiceInteractionSession(app)
    val shadow = Shadow.extract<ShadowVoiceInteractionSession>(session)
    // The shadow must be created before onShow so the session can start its activity.
    shadow.create()
    session.onShow(null, 0)
    // The screen is built from the intent the session started, so the call it starts comes from
    // the assistant path alone, with no button pressed.
    brain = Robolectric.buildActivity(BrainActivity::class.java, shadow.lastAssistantActivityIntent).setup().get()
    await { VoiceCallUiState.current().active && "Turn 1: you sent" in text(R.id.voiceBrainCaption) }
  }
}
