/*
 * Runs a foreground service that turns a granted screen-capture permission into a single PNG
 * screenshot and hands it to the attachment store. onStartCommand shows the notification and
 * checks the permission result. beginCapture then mirrors the screen into an ImageReader, and
 * captureLatestFrame waits out a settle delay and retries until a frame arrives. It passes that
 * frame to a single worker thread for encoding and import. The completed flag lets the first
 * outcome, success or failure, publish its event and ignores the rest. Each outcome ends in
 * stopSelf, and onDestroy releases the projection objects and shows the call overlay again.
 */
package com.norrovel.android.brain

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.norrovel.android.R

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

class VoiceScreenCaptureService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread keeps PNG encoding and import off the main looper, and onDestroy
     * interrupts it with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "norrovel-screen-encode").apply { isDaemon = true }
    }
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Elapsed-realtime moment before which frames are ignored, set to start plus 550 ms.
     */
    private var readyAt = 0L
    /**
     * Counts polls that found no image; the first poll runs at 550 ms and retries follow every 100
     * ms, so the twentieth miss fails at roughly 2.45 s.
     */
    private var attempts = 0
    /**
     * Set once by either the frame hand-off or fail, so later listener calls, retries or onStop do
     * nothing.
     */
    private var completed = false

    /**
     * Revocation of the projection becomes a failure only if no frame has been taken yet.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            if (!completed) {
                fail(IllegalStateException("screen capture permission ended"))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The foreground notification is posted first, before any projection exists, using the
        // media-projection type from Q on.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.voice_screen_capture_notification_title))
                .setContentText(getString(R.string.voice_screen_capture_notification_detail))
                .setOngoing(true)
                .setSilent(true)
                .build(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            } else {
                0
            },
        )
        // Int.MIN_VALUE is never RESULT_OK, so a missing extra falls into the failure branch.
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, Int.MIN_VALUE)
            ?: Int.MIN_VALUE
        val data = intent?.projectionData()
        if (resultCode != Activity.RESULT_OK || data == null) {
            fail(IllegalArgumentException("screen capture permission is missing"))
            return START_NOT_STICKY
        }
        // Exceptions from beginCapture, such as a rejected projection, go to fail, which publishes
        // the error and stops the service.
        runCatching { beginCapture(resultCode, data) }
            .onFailure(::fail)
        // The service is not recreated after being killed, so each capture needs a fresh start
        // through capture().
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Pending retries and the image listener are removed first, so no capture callback runs
        // against the reader after it is closed.
        handler.removeCallbacksAndMessages(null)
        reader?.setOnImageAvailableListener(null, null)
        display?.release()
        reader?.close()
        projection?.unregisterCallback(projectionCallback)
        projection?.stop()
        worker.shutdownNow()
        // The overlay is shown again after both successful and failed captures.
        VoiceCallOverlayService.showAfterCapture(this)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    private fun beginCapture(resultCode: Int, data: Intent) {
        // From R on, the maximum window bounds give the full display size; older builds fall back
        // to the display metrics.
        val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        } else {
            Rect(
                0,
                0,
                resources.displayMetrics.widthPixels,
                resources.displayMetrics.heightPixels,
            )
        }
        // ImageReader.newInstance rejects a zero size, so each dimension is kept at least 1.
        val width = bounds.width().coerceAtLeast(1)
        val height = bounds.height().coerceAtLeast(1)
        val density = resources.displayMetrics.densityDpi
        val manager = getSystemService(MediaProjectionManager::class.java)
        val session = manager.getMediaProjection(resultCode, data)
            ?: error("screen capture permission was rejected")
        session.registerCallback(projectionCallback, handler)
        projection = session
        // RGBA_8888 matches the byte order that copyPixelsFromBuffer expects for the ARGB_8888
        // bitmap in encodePng, and two buffers let acquireLatestImage skip a stale frame.
        val imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        reader = imageReader
        display = session.createVirtualDisplay(
            "NorroVel voice screen context",
            width,
            height,
            density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader.surface,
            null,
            handler,
        )
        // The listener alone may never fire again on a still screen, so a delayed poll makes sure
        // at least one read happens after the settle window.
        readyAt = SystemClock.elapsedRealtime() + CAPTURE_SETTLE_MS
        imageReader.setOnImageAvailableListener({ captureLatestFrame() }, handler)
        handler.postDelayed(::captureLatestFrame, CAPTURE_SETTLE_MS)
    }

    private fun captureLatestFrame() {
        if (completed) return
        if (SystemClock.elapsedRealtime() < readyAt) return
        // A throw from acquireLatestImage is counted as a missed frame, the same as null.
        val image = runCatching { reader?.acquireLatestImage() }.getOrNull()
        if (image == null) {
            attempts += 1
            if (attempts >= MAX_ATTEMPTS) {
                fail(IllegalStateException("screen did not produce a frame"))
            } else {
                handler.postDelayed(::captureLatestFrame, RETRY_MS)
            }
            return
        }
        // Set before the hand-off, so a frame arriving while the worker encodes cannot start a
        // second import.
        completed = true
        reader?.setOnImageAvailableListener(null, null)
        worker.execute {
            val imported = runCatching {
                // use closes the Image once it is encoded, returning its buffer to the reader
                // before the import runs.
                image.use { encodePng(it) }
                    .let { BrainImageAttachmentStore(this).importScreenCapture(it) }
            }
            imported.onSuccess { attachment ->
                Log.i(
                    TAG,
                    "screen frame attached actionId=${attachment.actionId} bytes=${attachment.assets.sumOf { it.size }}",
                )
                VoiceCallAttachmentEvents.publish(VoiceCallAttachmentEvent.Imported(attachment))
                handler.post {
                    Toast.makeText(
                        this,
                        R.string.voice_overlay_screen_attached,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }.onFailure { error ->
                Log.w(TAG, "screen capture import failed", error)
                // The failure text is capped at 300 characters, the same as in fail.
                VoiceCallAttachmentEvents.publish(
                    VoiceCallAttachmentEvent.Failed((error.message ?: error.javaClass.simpleName).take(300)),
                )
            }
            // Runs on the worker thread after either outcome, ending the service once the import
            // has finished.
            stopSelf()
        }
    }

    private fun encodePng(image: Image): ByteArray {
        val plane = image.planes.firstOrNull() ?: error("screen frame has no pixel plane")
        val pixelStride = plane.pixelStride
        val rowStride = plane.rowStride
        require(
            pixelStride > 0 &&
                rowStride >= image.width * pixelStride,
        ) { "unsupported screen pixel layout" }
        // Rows can be padded; for example, width 1080 with pixelStride 4 and rowStride 4352 gives
        // paddedWidth 1088, and the extra 8 columns are cropped off below.
        val paddedWidth = rowStride / pixelStride
        val padded = Bitmap.createBitmap(paddedWidth, image.height, Bitmap.Config.ARGB_8888)
        try {
            padded.copyPixelsFromBuffer(plane.buffer)
            val cropped = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
            try {
                return ByteArrayOutputStream().use { output ->
                    check(cropped.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        "could not encode screen capture"
                    }
                    output.toByteArray()
                }
            } finally {
                // When there is no padding, createBitmap can return the source bitmap itself, so
                // cropped is recycled only when it is a separate bitmap.
                if (cropped !== padded) cropped.recycle()
            }
        } finally {
            padded.recycle()
        }
    }

    private fun fail(error: Throwable) {
        // Only the first outcome is reported; a second failure, or one after a frame was taken, is
        // ignored.
        if (completed) return
        completed = true
        Log.w(TAG, "screen capture failed", error)
        VoiceCallAttachmentEvents.publish(
            VoiceCallAttachmentEvent.Failed((error.message ?: error.javaClass.simpleName).take(300)),
        )
        stopSelf()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from O; earlier builds ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.voice_screen_capture_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                // The channel is low importance and has no sound, and the notification itself is
                // silent.
                setSound(null, null)
            },
        )
    }

    @Suppress("DEPRECATION")
    private fun Intent.projectionData(): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu the typed overload is used; older builds use the deprecated untyped
            // one.
            getParcelableExtra(EXTRA_RESULT_DATA, Intent::class.java)
        } else {
            getParcelableExtra<Intent>(EXTRA_RESULT_DATA)
        }

    companion object {
        private const val TAG = "NorroVelCapture"
        private const val CHANNEL_ID = "voice_screen_capture"
        private const val NOTIFICATION_ID = 44
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_RESULT_DATA = "result_data"
        private const val CAPTURE_SETTLE_MS = 550L
        private const val RETRY_MS = 100L
        private const val MAX_ATTEMPTS = 20

        /**
         * Pass the result code and data Intent returned by the screen-capture permission request;
         * the service reads them back under these extra keys.
         */
        fun capture(context: Context, resultCode: Int, data: Intent) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, VoiceScreenCaptureService::class.java)
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_RESULT_DATA, data),
            )
        }
    }
}
