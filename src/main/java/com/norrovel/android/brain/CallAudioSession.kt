/*
 * Manages phone-call audio for a voice session. start saves the current audio mode, and below
 * Android S also the speakerphone state. It can take exclusive transient focus, then switches to
 * in-communication mode and listens for device changes. Each routing pass maps devices to
 * CallAudioRouteKind values and lets CallAudioRoutePolicy.select pick one, using the current route
 * and two speaker flags. It applies the choice through the communication-device API on S and
 * later, or through speakerphone and Bluetooth SCO toggles before that. stop undoes these steps
 * and restores the saved mode and speaker state.
 */
package com.norrovel.android.brain

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executor

/**
 * onRouteChanged runs after each routing pass that does not throw, and on S and later also when
 * the system reports a new communication device, so one change can trigger it twice.
 */
internal class CallAudioSession(context: Context, private val onRouteChanged: () -> Unit = {}) {
    private val audioManager = context.applicationContext.getSystemService(
        AudioManager::class.java
    )
    private val mainHandler = Handler(Looper.getMainLooper())
    // addOnCommunicationDeviceChangedListener takes an Executor rather than a Handler, so this
    // adapter posts each command to the main looper.
    private val mainExecutor = Executor { command -> mainHandler.post(command) }
    // The listener is still needed because below Android O, abandonAudioFocus identifies the focus
    // request by this same instance.
    private val focusListener = AudioManager.OnAudioFocusChangeListener {
        // Focus changes are ignored.
    }
    // Non-null only between the first start and stop, so it doubles as the session-active flag
    // checked by setStandby, refreshAutoRoute and stop.
    private var previousMode: Int? = null
    // Captured only below S, where stop writes it back; on S and later it stays null.
    private var previousSpeakerphoneOn: Boolean? = null
    private var focusRequest: AudioFocusRequest? = null
    private var callbacksRegistered = false
    private var focusHeld = false
    // These reach the policy as speakerFallback and speakerRequested; start sets the fallback from
    // its argument and clears the force flag, while setSpeakerphoneEnabled sets both to the same
    // value.
    private var speakerFallback = true
    private var forceSpeaker = false

    // A device being added or removed re-runs routing, so a newly attached headset can take over
    // if the policy ranks it higher.
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            refreshAutoRoute()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            refreshAutoRoute()
        }
    }

    // The listener type exists only from API 31, hence the nullable field that stays null on older
    // releases.
    private val communicationDeviceListener: AudioManager.OnCommunicationDeviceChangedListener? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioManager.OnCommunicationDeviceChangedListener { device ->
                Log.i(TAG, "communication route changed type=${device?.type ?: 0}")
                onRouteChanged()
            }
        } else {
            null
        }

    // On a repeat call while active, only focus and route are refreshed; acquireFocus=false then
    // actively releases focus through standby instead of simply skipping it.
    fun start(speakerphoneEnabled: Boolean, acquireFocus: Boolean = true) {
        speakerFallback = speakerphoneEnabled
        forceSpeaker = false
        if (previousMode != null) {
            setStandby(!acquireFocus)
            ensureRoute()
            return
        }
        // Saved before the mode switch below so that stop can put it back.
        previousMode = audioManager.mode
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        }
        if (acquireFocus) {
            requestFocus()
        }
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        registerRouteCallbacks()
        ensureRoute()
    }

    // Does nothing before start; standby releases focus without touching mode or route, and
    // repeated calls are absorbed by the focusHeld guards.
    fun setStandby(standby: Boolean) {
        if (previousMode == null) return
        if (standby) abandonFocus() else requestFocus()
    }

    // Returns whether the route was accepted; passing false clears both flags, so the policy
    // neither forces the speaker nor falls back to it.
    fun setSpeakerphoneEnabled(enabled: Boolean): Boolean {
        speakerFallback = enabled
        forceSpeaker = enabled
        return ensureRoute()
    }

    // Any exception from the platform calls is logged and reported as false, and onRouteChanged is
    // then skipped for that pass.
    fun ensureRoute(): Boolean =
        runCatching { applyRoute() }
            .onFailure { error ->
                Log.w(TAG, "could not apply communication route", error)
            }
            .getOrDefault(false)

    // On S and later this reads the actual communication device, so it reflects routes picked by
    // the policy or the system; no device yields false.
    val isSpeakerphoneEnabled: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn
        }

    // previousMode is cleared first so that main-thread posts already queued by refreshAutoRoute
    // see the session as inactive. Each platform call is wrapped so one failure does not abort the
    // rest of the teardown.
    fun stop() {
        val restoreMode = previousMode ?: return
        previousMode = null
        unregisterRouteCallbacks()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audioManager.clearCommunicationDevice() }
        } else {
            @Suppress("DEPRECATION")
            run {
                runCatching { audioManager.stopBluetoothSco() }
                previousSpeakerphoneOn?.let { enabled ->
                    runCatching { audioManager.isSpeakerphoneOn = enabled }
                }
            }
        }
        previousSpeakerphoneOn = null
        forceSpeaker = false
        runCatching { audioManager.mode = restoreMode }
        abandonFocus()
    }

    private fun applyRoute() =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) applyModernRoute() else applyLegacyRoute())
            .also { onRouteChanged() }

    private fun applyModernRoute(): Boolean {
        // The first candidate whose kind matches the policy's choice becomes the target, so when
        // two devices share a kind, list order decides.
        val candidates = audioManager.availableCommunicationDevices
        val current = audioManager.communicationDevice
        val selectedKind = CallAudioRoutePolicy.select(
            available = candidates.map(::callRouteKind),
            currentTopPriority = current?.let(::callRouteKind),
            speakerRequested = forceSpeaker,
            speakerFallback = speakerFallback,
        )
        val target = selectedKind?.let { kind ->
            candidates.firstOrNull { callRouteKind(it) == kind }
        }
        // No selection clears the device and counts as accepted, and a target that is already
        // current skips a redundant set call. Otherwise the platform's boolean result is returned.
        val accepted = when {
            target == null -> audioManager.clearCommunicationDevice().let { true }
            current?.id == target.id -> true
            else -> audioManager.setCommunicationDevice(target)
        }
        Log.i(
            TAG,
            "route request current=${current?.let(::callRouteKind)} selected=$selectedKind " +
                "available=${candidates.map(::callRouteKind)} accepted=$accepted",
        )
        return accepted
    }

    @Suppress("DEPRECATION")
    private fun applyLegacyRoute(): Boolean {
        val candidates = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val current = when {
            audioManager.isBluetoothScoOn -> CallAudioRouteKind.BLUETOOTH_SCO
            audioManager.isSpeakerphoneOn -> CallAudioRouteKind.BUILTIN_SPEAKER
            else -> null
        }
        val selectedKind = CallAudioRoutePolicy.select(
            available = candidates.map(::callRouteKind),
            currentTopPriority = current,
            speakerRequested = forceSpeaker,
            speakerFallback = speakerFallback,
        )
        when (selectedKind) {
            CallAudioRouteKind.BLUETOOTH_SCO -> {
                // Speaker is turned off before SCO starts so the two routes are not requested
                // together.
                audioManager.isSpeakerphoneOn = false
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            }
            CallAudioRouteKind.BUILTIN_SPEAKER -> {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                audioManager.isSpeakerphoneOn = true
            }
            else -> {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                audioManager.isSpeakerphoneOn = false
            }
        }
        Log.i(TAG, "legacy route request current=$current selected=$selectedKind")
        return selectedKind != null
    }

    // Checks the session before posting and again when the post runs, because stop may have run in
    // between.
    private fun refreshAutoRoute() {
        if (previousMode == null) return
        mainHandler.post {
            if (previousMode != null) ensureRoute()
        }
    }

    private fun registerRouteCallbacks() {
        // Guards against registering the same callback twice if this is reached again before
        // unregistering.
        if (callbacksRegistered) return
        callbacksRegistered = true
        audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceListener?.let {
                audioManager.addOnCommunicationDeviceChangedListener(mainExecutor, it)
            }
        }
    }

    private fun unregisterRouteCallbacks() {
        if (!callbacksRegistered) return
        callbacksRegistered = false
        runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceListener?.let {
                runCatching { audioManager.removeOnCommunicationDeviceChangedListener(it) }
            }
        }
    }

    // focusHeld is set whatever the request returns, so a denied request still counts as held and
    // abandonFocus will still release it.
    private fun requestFocus() {
        if (focusHeld) return
        focusHeld = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setOnAudioFocusChangeListener(focusListener)
                .build()
            focusRequest = request
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
            )
        }
    }

    private fun abandonFocus() {
        if (!focusHeld) return
        focusHeld = false
        val request = focusRequest
        focusRequest = null
        // With a stored request on O and later, that request is abandoned; otherwise focus is
        // abandoned by listener, matching the pre-O request path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocusRequest(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusListener)
        }
    }

    // Any type not listed, such as TYPE_WIRED_HEADPHONES, maps to OTHER and is left to the
    // policy's ranking of that kind.
    private fun callRouteKind(device: AudioDeviceInfo): CallAudioRouteKind = when (device.type) {
        AudioDeviceInfo.TYPE_USB_HEADSET -> CallAudioRouteKind.USB_HEADSET
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> CallAudioRouteKind.WIRED_HEADSET
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> CallAudioRouteKind.BLUETOOTH_SCO
        AudioDeviceInfo.TYPE_BLE_HEADSET -> CallAudioRouteKind.BLE_HEADSET
        AudioDeviceInfo.TYPE_USB_DEVICE -> CallAudioRouteKind.USB_DEVICE
        AudioDeviceInfo.TYPE_HEARING_AID -> CallAudioRouteKind.HEARING_AID
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> CallAudioRouteKind.BUILTIN_SPEAKER
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> CallAudioRouteKind.BUILTIN_EARPIECE
        else -> CallAudioRouteKind.OTHER
    }

    private companion object {
        const val TAG = "NorrovelAudio"
    }
}
