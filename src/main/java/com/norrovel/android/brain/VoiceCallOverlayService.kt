/*
 * Keeps a microphone-type foreground service alive for a voice call and, when VoiceOverlayPolicy
 * allows, attaches a floating column of controls through the WindowManager. onCreate registers
 * listeners on VoiceCallUiState and VoiceAppVisibility, and each change posts render() to the main
 * looper. render() then attaches or detaches the control and copies the call's mode, level and
 * image count onto it. The companion's running reference and hiddenForCapture flag are shared with
 * static callers, which hide and restore the control around a screen capture on the main thread.
 * onDestroy unregisters the listeners and drops queued renders before detaching, so nothing
 * reattaches the control after teardown.
 */
package com.norrovel.android.brain

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.norrovel.android.R

/**
 * Runs for the whole voice call as a microphone foreground service, so the call keeps the
 * microphone while the app is in the background. While VoiceOverlayPolicy allows it, a small
 * floating control is shown over other apps: the call orb, return to the call, attach images,
 * capture the screen and end the call.
 */
class VoiceCallOverlayService : Service() {
    /**
     * Bound to the main looper so that renders requested from listener threads touch views only on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while the view is added to the WindowManager; render() and detach() use it
     * as the attached flag.
     */
    private var overlay: LinearLayout? = null
    private var orb: VoiceLevelView? = null
    private var returnButton: ImageButton? = null

    /** Listener calls can come at the microphone's level rate, so rendering is posted. */
    private val callListener: (VoiceCallUiState.Snapshot) -> Unit = { handler.post(::render) }
    /**
     * App visibility is an input to shouldShow, so a foreground or background change must
     * re-render as well.
     */
    private val visibilityListener: (Boolean) -> Unit = { handler.post(::render) }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Lets hideForCapture and showAfterCapture reach this instance through the companion.
        running = this
        VoiceCallUiState.addListener(callListener)
        VoiceAppVisibility.addListener(visibilityListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command; the notification opens the call screen through the same
        // intent as the return button.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.voice_overlay_notification_title))
                .setContentText(getString(R.string.voice_overlay_notification_detail))
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        returnIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                .setOngoing(true)
                .setSilent(true)
                .build(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Declares microphone use so the system lets the call keep recording while the app
                // is in the background.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                // Below Android 11 no foreground service type is given.
                0
            },
        )
        // Renders at once so the control appears without waiting for the next state or visibility
        // change.
        render()
        // If the process is killed the system does not recreate the service; a new call has to
        // call start() again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        VoiceCallUiState.removeListener(callListener)
        VoiceAppVisibility.removeListener(visibilityListener)
        // Drops renders posted by listeners that have not run yet, so none of them can reattach
        // the control after detach().
        handler.removeCallbacksAndMessages(null)
        detach()
        // Cleared only when it still points to this instance, so a newer instance stays reachable.
        if (running === this) running = null
        // Reset so the next call's control starts visible.
        hiddenForCapture = false
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Decides attachment from the current state on every call, so repeated renders only update the
     * view: with a call active, the app in the background and overlays allowed, the first render
     * attaches and later ones just refresh the orb.
     */
    private fun render() {
        val state = VoiceCallUiState.current()
        val show = VoiceOverlayPolicy.shouldShow(
            callActive = state.active,
            appForeground = VoiceAppVisibility.isForeground,
            overlayAllowed = Settings.canDrawOverlays(this),
        )
        if (show && overlay == null) attach()
        if (!show && overlay != null) detach()
        val view = overlay ?: return
        // Hidden for a screen capture, the control stays attached, so the call is still retained.
        view.visibility = if (hiddenForCapture) View.INVISIBLE else View.VISIBLE
        orb?.mode = state.mode
        orb?.level = state.level
        // With two attached images, for example, the return button is announced with the
        // with-images string formatted with 2.
        returnButton?.contentDescription = if (state.attachmentCount > 0) {
            getString(R.string.voice_call_return_with_images, state.attachmentCount)
        } else {
            getString(R.string.voice_call_return)
        }
    }

    /**
     * Builds the column top to bottom: the orb, then return, pick images, capture screen and end
     * call; tapping the orb also returns to the call.
     */
    private fun attach() {
        val foreground = ContextCompat.getColor(this, R.color.voice_stage_text)
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(6), dp(8), dp(6), dp(8))
            background = GradientDrawable().apply {
                cornerRadius = dp(28).toFloat()
                setColor(ContextCompat.getColor(this@VoiceCallOverlayService, R.color.voice_stage_background))
            }
        }
        val level = VoiceLevelView(this).apply {
            setCompactMode(true)
            setOnClickListener { returnToCall() }
        }
        view.addView(level, LinearLayout.LayoutParams(dp(40), dp(40)))
        returnButton = button(view, R.drawable.ic_call, R.string.voice_call_return, foreground) { returnToCall() }
        button(view, R.drawable.ic_attach, R.string.voice_overlay_pick_images, foreground) {
            startActivity(VoiceOverlayActionActivity.pickImagesIntent(this))
        }
        button(view, R.drawable.ic_screen_capture, R.string.voice_overlay_capture_screen, foreground) {
            startActivity(VoiceOverlayActionActivity.captureScreenIntent(this))
        }
        button(view, R.drawable.ic_call_end, R.string.voice_call_end, ContextCompat.getColor(this, R.color.voice_call_end)) {
            VoiceCallOwnership.shared.stopActive("overlay_end")
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath; the window type is
        // TYPE_APPLICATION_OVERLAY from Android 8 and TYPE_PHONE before it.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // Pinned to the right-hand edge, vertically centred and inset 8dp from that edge.
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            x = dp(8)
        }
        getSystemService(WindowManager::class.java).addView(view, params)
        overlay = view
        orb = level
        // Tells the shared call state that the control is on screen.
        VoiceCallUiState.setOverlayVisible(true)
    }

    private fun detach() {
        val view = overlay ?: return
        // The fields are cleared before the removal, so the service treats the control as gone
        // even if removeView fails; that failure is swallowed.
        overlay = null
        orb = null
        returnButton = null
        runCatching { getSystemService(WindowManager::class.java).removeView(view) }
        VoiceCallUiState.setOverlayVisible(false)
    }

    /**
     * Appends a tinted, background-less 44dp icon button with a 4dp top gap to [parent] and
     * returns it.
     */
    private fun button(
        parent: LinearLayout,
        icon: Int,
        label: Int,
        tint: Int,
        action: () -> Unit,
    ): ImageButton = ImageButton(this).apply {
        setImageResource(icon)
        setColorFilter(tint)
        background = null
        contentDescription = getString(label)
        setOnClickListener { action() }
        parent.addView(this, LinearLayout.LayoutParams(dp(44), dp(44)).apply { topMargin = dp(4) })
    }

    private fun returnToCall() {
        startActivity(returnIntent())
    }

    /**
     * NEW_TASK is needed because a service has no task of its own to start the activity in.
     */
    private fun returnIntent(): Intent =
        BrainActivity.intent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun createNotificationChannel() {
        // Notification channels exist only on O and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.voice_overlay_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                // The channel makes no sound, which matches setSilent on the notification.
                setSound(null, null)
            },
        )
    }

    companion object {
        private const val CHANNEL_ID = "voice_call_overlay"
        /**
         * A fixed id, so each startForeground call replaces the same notification.
         */
        private const val NOTIFICATION_ID = 45

        /** The running service; touched only on the main thread. */
        private var running: VoiceCallOverlayService? = null
        /**
         * Kept in the companion so a render on any instance reads it; only written on the main
         * thread.
         */
        private var hiddenForCapture = false

        /**
         * Starts the foreground service for a call. It throws a RuntimeException when the system
         * refuses the start.
         */
        fun start(context: Context) {
            // A service started this way must call startForeground soon afterwards, which
            // onStartCommand does.
            ContextCompat.startForegroundService(
                context,
                Intent(context, VoiceCallOverlayService::class.java),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VoiceCallOverlayService::class.java))
        }

        /** Hides the floating control so a screen capture does not show it. */
        fun hideForCapture(context: Context) {
            // Posted to the main executor so the flag and running are touched on the main thread.
            // When no service is running, only the flag changes.
            ContextCompat.getMainExecutor(context).execute {
                hiddenForCapture = true
                running?.render()
            }
        }

        /** Brings the floating control back after a screen capture or a refused capture. */
        fun showAfterCapture(context: Context) {
            ContextCompat.getMainExecutor(context).execute {
                hiddenForCapture = false
                running?.render()
            }
        }
    }
}
