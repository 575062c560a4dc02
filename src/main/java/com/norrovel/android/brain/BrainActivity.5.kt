package com.norrovel.android.brain

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.norrovel.android.R
import com.norrovel.android.TerminalActivity
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.databinding.ActivityBrainBinding
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.BrainConversationSummaryInfo
import com.norrovel.android.protocol.BrainDeliverableInfo
import com.norrovel.android.protocol.BrainTaskInfo
import com.norrovel.android.protocol.VoiceToolViewItemInfo
import java.util.concurrent.Executors

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {
    private lateinit var binding: ActivityBrainBinding
    private lateinit var adapter: BrainTimelineAdapter
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The outbox limit is 64 * 1024 * 1024 = 67,108,864.
     */
    private val voiceAudioOutbox = VoiceAudioOutbox(64 * 1024 * 1024)
    private val voiceConversation = VoiceConversation()
    private val imageExecutor = Executors.newSingleThreadExecutor()
    /**
     * Marked volatile so a write on one thread is seen by reads on others.
     */
    @Volatile
    private var transcriptionRequestId: String? = null
    @Volatile
    private var voiceRemoteReady = false
    private lateinit var imageAttachmentStore: BrainImageAttachmentStore
    private var client: NorrovelClient? = null
    private var connected = false
    private var brainReady = false
    private var loaded = false
    private var awaitingSilentCapability = false
    private var pendingRequestId: String? = null
    private var pendingText: String? = null
    private var pendingAccepted = false
    private var started = false
    private var imageAttachment: BrainImageAttachment? = null
    private var pendingImageAttachment: BrainImageAttachment? = null
    private var imageImporting = false
    private var retainingVoiceForChild = false
    private var latestBrainTasks: List<BrainTaskInfo> = emptyList()
    private var latestBrainHistory: List<BrainConversationSummaryInfo> = emptyList()
    /**
     * At most 3 items per pick. launchImagePicker limits the picker to images.
     */
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(3),
        ::onImagesPicked,
    )

    private val reconnect = Runnable { connect() }

    /**
     * Runs only while a request is pending. An accepted request with no confirmation marks the
     * client unresponsive and drops the pending state. A request that was never accepted keeps the
     * composer contents through retainComposerAfterFailure.
     */
    private val confirmationTimeout = Runnable {
        if (pendingRequestId == null) return@Runnable
        if (pendingAccepted) {
            client?.markUnresponsive()
            pendingAccepted = false
            pendingText = null
            pendingImageAttachment = null
            binding.composerStatus.text = getString(R.string.brain_no_confirmation)
            updateComposerState()
            return@Runnable
        }
        retainComposerAfterFailure(R.string.brain_confirmation_disconnected)
    }

    /**
     * Cancels the timeout so a request that has already settled cannot fire it later. The status
     * line is kept while a voice conversation owns it.
     */
    private fun clearPendingRequest() {
        handler.removeCallbacks(confirmationTimeout)
        pendingRequestId = null
        pendingText = null
        pendingImageAttachment = null
        pendingAccepted = false
        awaitingSilentCapability = false
        if (!voiceConversation.active) binding.composerStatus.text = ""
        updateComposerState()
    }

    private fun startNewConversation() {
        if (!canChangeConversation()) return
        // A null client counts as a failed send here too.
        if (client?.sendControl("t" to "brain_new") != true) {
            Snackbar.make(binding.root, R.string.brain_send_failed, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun confirmClearConversation() {
        if (!canChangeConversation()) return
        // Only queued or dispatched tasks block clearing; tasks in any other status do not.
        val active = latestBrainTasks.any { it.status == "queued" || it.status == "dispatched" }
        if (active) {
            Snackbar.make(binding.root, R.string.brain_action_busy, Snackbar.LENGTH_LONG).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.brain_clear_title)
            .setMessage(R.string.brain_clear_detail)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.brain_clear_confirm) { _, _ ->
                client?.sendControl("t" to "brain_clear")
            }
            .show()
    }

    private fun showHistoryPicker() {
        // Unlike canChangeConversation, an active dictation also blocks this.
        if (voiceConversation.active || getDictation().active || pendingRequestId != null) {
            Snackbar.make(binding.root, R.string.brain_action_busy, Snackbar.LENGTH_LONG).show()
            return
        }
        if (latestBrainHistory.isEmpty()) {
            Snackbar.make(binding.root, R.string.brain_history_empty, Snackbar.LENGTH_SHORT).show()
            return
        }
        val labels = latestBrainHistory.map { item ->
            val timestamp = DateUtils.getRelativeTimeSpanString(
                item.updatedAt,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE,
            )
            // Each label is two lines: title with message count, then the update time relative to
            // now, in whole minutes and abbreviated.
            getString(R.string.brain_history_item, item.title, item.messageCount) + "\n" + timestamp
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.brain_history)
            .setItems(labels.toTypedArray()) { _, index ->
                val item = latestBrainHistory[index]
                // The spinner is shown before sending and hidden again if sendControl does not
                // return true. The != true check also covers a null client.
                binding.progress.visibility = View.VISIBLE
                if (client?.sendControl("t" to "brain_restore", "conversationId" to item.id) != true) {
                    binding.progress.visibility = View.GONE
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun navigateBack() {
        finish()
    }

    private fun canChangeConversation(): Boolean {
        if (!connected || !brainReady) {
            Snackbar.make(binding.root, R.string.disconnected, Snackbar.LENGTH_LONG).show()
            return false
        }
        if (voiceConversation.active || pendingRequestId != null) {
            Snackbar.make(binding.root, R.string.brain_action_busy, Snackbar.LENGTH_LONG).show()
            return false
        }
        return true
    }

    internal fun openTask(task: BrainTaskInfo) {
        val sessionId = task.sessionId ?: return
        // Records whether voice was active when the terminal was opened.
        retainingVoiceForChild = voiceConversation.active
        startActivity(TerminalActivity.attachIntent(this, sessionId, task.agent, false, SettingsStore.load(this).hostId))
    }

    internal fun openVoiceToolItem(item: VoiceToolViewItemInfo) {
        val sessionId = item.sessionId ?: return
        retainingVoiceForChild = voiceConversation.active
        startActivity(
            TerminalActivity.attachIntent(
                this,
                sessionId,
                item.title,
                item.source == "herdr" || sessionId.startsWith("herdr:"),
                SettingsStore.load(this).hostId,
            )
        )
    }

    internal fun openDeliverable(deliverable: BrainDeliverableInfo) {
        // A URL takes precedence over a session id. After a URL the method always returns, even
        // when no app can open it.
        deliverable.url?.let { url ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Snackbar.make(
                    binding.root,
                    R.string.brain_deliverable_unavailable,
                    Snackbar.LENGTH_LONG,
                ).show()
            }
            return
        }
        val sessionId = deliverable.sessionId ?: return
        retainingVoiceForChild = voiceConversation.active
        startActivity(
            TerminalActivity.attachIntent(
                this,
                sessionId,
                deliverable.title,
                sessionId.startsWith("herdr:"),
                SettingsStore.load(this).hostId,
            )
        )
    }

    private fun showConnection(statusRes: Int, dotRes: Int) {
        binding.connectionStatus.setText(statusRes)
        binding.connectionStatus.setTextColor(ContextCompat.getColor(this, R.color.ink_muted))
        binding.connectionDot.setBackgroundResource(dotRes)
    }

    /**
     * Resets every remote-side flag and starts a new outbox session, so nothing from the dropped
     * connection is treated as still live. The pending request id is left in place; only its
     * timeout is cancelled.
     */
    private fun showConnectionFailure(text: String, reconnecting: Boolean = true) {
        getDictation().cancel()
        connected = false
        brainReady = false
        voiceRemoteReady = false
        transcriptionRequestId = null
        voiceAudioOutbox.beginNewRemoteSession()
        handler.removeCallbacks(snapshotRefresh)
        handler.removeCallbacks(confirmationTimeout)
        binding.progress.visibility = View.GONE
        // If nothing has loaded yet, the empty surface is still rendered rather than a blank
        // screen.
        if (!loaded && adapter.currentList.isEmpty()) renderConversationSurface()
        // While reconnecting, the generic text replaces the given failure text.
        binding.connectionStatus.text = if (reconnecting) getString(R.string.reconnecting) else text
        binding.connectionStatus.setTextColor(ContextCompat.getColor(this, R.color.red))
        binding.connectionDot.setBackgroundResource(R.drawable.status_dot_error)
        if (voiceConversation.active) showVoiceOfflineQueue()
        updateComposerState()
        // No reconnect is scheduled unless started is set.
        if (reconnecting && started) {
            // Removing the callback first keeps repeated failures from stacking reconnect
            // attempts. Only one attempt is queued, 3 s after the latest failure.
            handler.removeCallbacks(reconnect)
            handler.postDelayed(reconnect, 3_000)
        }
    }

    private fun updateComposerState() {
        val hasText = binding.composerInput.text?.isNotBlank() == true
        // Sending needs a connected, ready brain, no request in flight, no voice conversation, and
        // non-blank text.
        val canSend = connected && brainReady && pendingRequestId == null && !voiceConversation.active && hasText
        binding.sendButton.isEnabled = canSend
        binding.composerInput.isEnabled = !voiceConversation.active
        binding.sendButton.setImageResource(R.drawable.ic_send)
        binding.sendButton.contentDescription = getString(R.string.brain_send)
        binding.modeButton.isEnabled = !voiceConversation.active
        binding.silentCancelButton.visibility = if (activeSilentRequest() == null) View.GONE else View.VISIBLE
        updateKeepScreenAwake()
        updateImageAttachmentUi()
    }

    private fun chooseOrManageImages() {
        // No picker opens while an import or a request is in progress.
        if (imageImporting || pendingRequestId != null) return
        val attachment = imageAttachment
        if (attachment == null) {
            launchImagePicker()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.brain_images_remove, attachment.assets.size))
            .setNegativeButton(R.string.brain_images_remove_action) { _, _ ->
                discardImageAttachment()
            }
            .setPositiveButton(R.string.brain_images_replace) { _, _ ->
                launchImagePicker()
            }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }

    private fun launchImagePicker() {
        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun importImageAttachment(uris: List<Uri>) {
        if (imageImporting) return
        imageImporting = true
        updateImageAttachmentUi()
        // Import runs on the single image thread. The imageImporting flag allows only one import
        // at a time, and results are applied back on the UI thread.
        imageExecutor.execute {
            runCatching { imageAttachmentStore.import(uris) }
                .onSuccess { attachment ->
                    runOnUiThread {
                        imageAttachment = attachment
                        imageImporting = false
                        // During a voice conversation the new attachment is marked used and sent
                        // at once instead of waiting for a typed send.
                        if (voiceConversation.active) {
                            imageAttachmentStore.markUsed(attachment.actionId)
                            sendVoiceImageAttachmentUpdate(attachment)
                        }
                        updateImageAttachmentUi()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        imageImporting = false
                        updateImageAttachmentUi()
                        Snackbar.make(
                            binding.root,
                            getString(R.string.brain_images_failed, error.message ?: "unknown error"),
                            Snackbar.LENGTH_LONG,
                        ).show()
                    }
                }
        }
    }
}
