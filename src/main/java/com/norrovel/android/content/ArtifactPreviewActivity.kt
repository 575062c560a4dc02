/*
 * Shows one artifact, named by a location string, in a full-screen preview as an image, rendered
 * Markdown or monospace text. The companion's open parses the location and sends remote links that
 * are neither image nor Markdown to an external viewer. Otherwise it starts this activity with
 * extras for the location, session and pinned host. onCreate resolves that pin to host settings,
 * builds a toolbar over a scrolling text body, reads the content on a background thread and posts
 * the result back to the UI thread. The reader and renderer are kept in fields so onDestroy can
 * close them and stop the worker.
 */
package com.norrovel.android.content

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.norrovel.android.R
import com.norrovel.android.chat.SessionHostPin
import com.norrovel.android.chat.SessionPin
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.ui.MenuAppearance
import com.norrovel.android.ui.applyWindowInsets
import java.util.concurrent.Executors

class ArtifactPreviewActivity : AppCompatActivity() {
    /**
     * One thread, so the content read and any later image decode run one after the other, never at
     * once.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var reader: ArtifactReader? = null
    private var markdown: ArtifactMarkdown? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val raw = intent.getStringExtra(EXTRA_LOCATION)
        val target = raw?.let { ArtifactTarget.parse(it) }
        // A missing location or one that ArtifactTarget.parse rejects closes the screen before any
        // view is built.
        if (raw == null || target == null) {
            finish()
            return
        }
        // Falls back to the same "@global" constant that open uses when no session is given.
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: GLOBAL_SESSION_ID
        val pin =
            SessionPin(
                hostId = intent.getStringExtra(EXTRA_HOST_ID).orEmpty(),
                endpointKey = intent.getStringExtra(EXTRA_ENDPOINT_KEY).orEmpty(),
            )
        // Missing host or endpoint extras become empty strings through orEmpty; if the pin
        // resolves to no settings, the activity finishes.
        val settings = SessionHostPin.resolve(pin, SettingsStore.load(this), SettingsStore.profiles(this))
        if (settings == null) {
            finish()
            return
        }

        val root =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(getColor(R.color.surface))
            }
        val toolbar =
            MaterialToolbar(this).apply {
                // Drops the query, keeps the last path segment, URL-decodes it and caps it at 80
                // characters, so "docs/My%20Notes.md?v=2" gives "My Notes.md".
                title = Uri.decode(raw.substringBefore('?').substringAfterLast('/')).take(80)
                setNavigationIcon(R.drawable.ic_arrow_back)
                setNavigationOnClickListener { finish() }
                // Copies the raw extra exactly as received, not a reparsed form.
                menu.add(getString(R.string.content_copy_link)).setIcon(R.drawable.ic_copy).setOnMenuItemClickListener {
                    (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Link", raw))
                    true
                }
                MenuAppearance.apply(this@ArtifactPreviewActivity, menu)
            }
        root.addView(toolbar)
        val scroll = ScrollView(this)
        val body =
            TextView(this).apply {
                text = getString(R.string.content_loading)
                textSize = 16f
                setTextColor(getColor(R.color.ink))
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                setTextIsSelectable(true)
            }
        scroll.addView(body)
        // Height 0 with weight 1 makes the scroll view take all the space left below the toolbar.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        applyWindowInsets(root)

        val api = ArtifactReader(settings, sessionId, this)
        reader = api
        // The renderer fetches linked content through the same reader, and a followed link opens a
        // new preview with this session and host id.
        val markdownRenderer = ArtifactMarkdown(this, api::read, { ArtifactPreviewActivity.open(this, it, sessionId, settings.hostId) }, raw)
        markdown = markdownRenderer
        worker.execute {
            val result = runCatching { api.read(target) }
            runOnUiThread {
                // The read can finish after the user has left, so results for a destroyed or
                // finishing activity are dropped.
                if (isDestroyed || isFinishing) return@runOnUiThread
                // Shows the cause's message when there is one, else the error's own, cut to 200
                // characters.
                result.onFailure { error ->
                    body.text = getString(R.string.content_failed) + "\n" + (error.cause?.message ?: error.message ?: "").take(200)
                }.onSuccess { content ->
                    if (target.image) {
                        // Decoding is sent back to the worker so a large image does not block the
                        // UI thread.
                        worker.execute {
                            val image = runCatching { markdownRenderer.bitmap(content) }
                            runOnUiThread {
                                if (isDestroyed || isFinishing) return@runOnUiThread
                                image.onFailure {
                                    body.text = getString(R.string.content_failed)
                                }.onSuccess { bitmap ->
                                    scroll.removeAllViews()
                                    scroll.addView(
                                        ImageView(this).apply {
                                            adjustViewBounds = true
                                            setImageDrawable(bitmap)
                                            contentDescription = toolbar.title
                                            setOnLongClickListener {
                                                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                                                    .setPrimaryClip(ClipData.newPlainText("Image", raw))
                                                true
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    } else if (content.size > 256 * 1024 || content.contains(0)) {
                        // Large or binary content is not shown as text.
                        body.setText(R.string.content_unsupported)
                    } else if (target.markdown) {
                        // Markdown is decoded as UTF-8 before binding; the earlier size and
                        // zero-byte checks have already passed.
                        markdownRenderer.bind(body, content.toString(Charsets.UTF_8))
                    } else {
                        body.typeface = Typeface.MONOSPACE
                        body.text = content.toString(Charsets.UTF_8)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Closes the renderer before the reader it was given.
        markdown?.close()
        reader?.close()
        // shutdownNow interrupts a running read and drops any queued decode; the isDestroyed
        // checks cover callbacks already posted.
        worker.shutdownNow()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_LOCATION = "location"
        private const val EXTRA_SESSION_ID = "session"
        private const val EXTRA_HOST_ID = "host"
        private const val EXTRA_ENDPOINT_KEY = "endpoint"
        private const val GLOBAL_SESSION_ID = "@global"

        fun open(
            context: Context,
            location: String,
            sessionId: String? = null,
            hostId: String? = null,
        ) {
            val target = ArtifactTarget.parse(location) ?: return
            // The external view intent is wrapped in runCatching, so a missing handler leaves the
            // call a silent no-op.
            if (target.remote && !target.image && !target.markdown) {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.location))) }
                return
            }
            val settings = SettingsStore.load(context)
            // If no host pin can be formed for hostId, nothing is opened.
            val pin = SessionHostPin.pin(hostId, settings, SettingsStore.profiles(context)) ?: return
            // Passes the parsed target's location rather than the caller's string, so onCreate
            // reparses that form.
            context.startActivity(
                Intent(context, ArtifactPreviewActivity::class.java)
                    .putExtra(EXTRA_LOCATION, target.location)
                    .putExtra(EXTRA_SESSION_ID, sessionId ?: GLOBAL_SESSION_ID)
                    .putExtra(EXTRA_HOST_ID, pin.hostId)
                    .putExtra(EXTRA_ENDPOINT_KEY, pin.endpointKey),
            )
        }
    }
}
