package com.norrovel.android.brain

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.norrovel.android.network.NorrovelClient
import com.norrovel.android.protocol.BrainMessageInfo
import com.norrovel.android.protocol.ControlMessage

class BrainActivity : AppCompatActivity(), NorrovelClient.Listener {

    private var client: NorrovelClient? = null

    // Keeps only the spoken ids that still belong to the latest 200 messages.
    private fun saveSpokenMessageIds(ids: MutableSet<String>, currentMessages: List<BrainMessageInfo>) {
        val currentIds = currentMessages.takeLast(200).map { it.id }.toSet()
        val editor = getSharedPreferences("brain_preferences", Context.MODE_PRIVATE).edit()
        editor.putStringSet(spokenPreferenceKey(), ids.intersect(currentIds).toSet())
        editor.apply()
    }

    private fun rejectToolRequest(message: ControlMessage) {
        val id = message.string("id") ?: return
        client?.sendControl(
            "t" to "tool_response",
            "id" to id,
            "ok" to false,
            "error" to "The Android Brain does not expose peer tools"
        )
    }

    companion object {
        fun intent(context: Context): Intent = Intent(context, BrainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        fun globalIntent(context: Context): Intent = intent(context)
            .putExtra("com.norrovel.android.extra.CLEAR_SOURCE_SESSION", true)

        fun fromSessionIntent(context: Context, sessionId: String): Intent = intent(context)
            .putExtra("com.norrovel.android.extra.SOURCE_SESSION_ID", sessionId.take(256))

        fun globalCallIntent(context: Context): Intent = globalIntent(context).apply {
            putExtra("com.norrovel.android.extra.START_GLOBAL_CALL", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private data class PendingSynthesis(val messageId: String)
}
