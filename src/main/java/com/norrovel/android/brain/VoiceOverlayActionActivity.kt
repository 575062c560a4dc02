/*
 * Runs one overlay action per launch, chosen by the intent action: picking up to three images or
 * asking for screen capture permission. Picked images are imported on a single daemon worker
 * thread and reported through VoiceCallAttachmentEvents and a toast, and then the activity
 * finishes. For screen capture, the call overlay is hidden first; afterwards either capture starts
 * or the overlay is shown again. Any other action finishes the activity at once.
 */
package com.norrovel.android.brain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.norrovel.android.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VoiceOverlayActionActivity : AppCompatActivity() {
    /**
     * The single thread keeps imports off the main thread and runs them one at a time. Being a
     * daemon, it does not hold the process open, and onDestroy stops it.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "norrovel-floating-attachment").apply {
            isDaemon = true
        }
    }
    /**
     * Stops one instance from launching its action twice.
     */
    private var launched = false

    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            3,
        ),
    ) { uris ->
        if (uris.isEmpty()) {
            // An empty list means nothing was picked, so there is nothing to import.
            finish()
        } else {
            worker.execute { importImages(uris) }
        }
    }

    private val screenCapturePermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        // Capture needs both RESULT_OK and result data. Otherwise the overlay, hidden before the
        // prompt, is shown again.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            VoiceScreenCaptureService.capture(this, result.resultCode, data)
        } else {
            VoiceCallOverlayService.showAfterCapture(this)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance skips launching, so the picker or permission prompt is not opened a
        // second time.
        if (savedInstanceState == null) launchRequestedAction()
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun launchRequestedAction() {
        if (launched) return
        launched = true
        when (intent.action) {
            ACTION_PICK_IMAGES -> imagePicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )

            ACTION_CAPTURE_SCREEN -> {
                VoiceCallOverlayService.hideForCapture(this)
                screenCapturePermission.launch(
                    getSystemService(MediaProjectionManager::class.java)
                        .createScreenCaptureIntent(),
                )
            }

            else -> finish()
        }
    }

    private fun importImages(uris: List<Uri>) {
        // Any exception from the import becomes a Failed event and a toast through publishFailure,
        // not a crash.
        runCatching { BrainImageAttachmentStore(this).import(uris) }
            .onSuccess { attachment ->
                Log.i(TAG, "floating images attached actionId=${attachment.actionId} count=${attachment.assets.size}")
                VoiceCallAttachmentEvents.publish(VoiceCallAttachmentEvent.Imported(attachment))
                runOnUiThread {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.voice_overlay_images_attached,
                            attachment.assets.size,
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            .onFailure(::publishFailure)
        // Runs after success or failure, so the activity always closes once the import ends.
        runOnUiThread { finish() }
    }

    private fun publishFailure(error: Throwable) {
        // Falls back to the exception class name when there is no message, and caps the text at
        // 300 characters for both the event and the toast.
        val detail = (error.message ?: error.javaClass.simpleName).take(300)
        VoiceCallAttachmentEvents.publish(VoiceCallAttachmentEvent.Failed(detail))
        runOnUiThread {
            Toast.makeText(
                this,
                getString(R.string.voice_overlay_attachment_failed, detail),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    companion object {
        private const val ACTION_PICK_IMAGES = "com.norrovel.android.action.FLOATING_PICK_IMAGES"
        private const val ACTION_CAPTURE_SCREEN = "com.norrovel.android.action.FLOATING_CAPTURE_SCREEN"
        private const val TAG = "NorroVelOverlay"

        /**
         * NEW_TASK lets callers start this activity from a non-activity context such as a service.
         */
        fun pickImagesIntent(context: Context): Intent = Intent(
            context,
            VoiceOverlayActionActivity::class.java,
        )
            .setAction(ACTION_PICK_IMAGES)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun captureScreenIntent(context: Context): Intent = Intent(
            context,
            VoiceOverlayActionActivity::class.java,
        )
            .setAction(ACTION_CAPTURE_SCREEN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
