/*
 * Renders markdown into TextViews with Markwon and resolves every link and image destination
 * through ArtifactTarget against the optional base. bind renders the text, adds link spans for
 * bare web URLs, and installs a touch listener that opens a link on tap and copies its location on
 * long press. Images are read and decoded on a two-thread pool, then handed back through the
 * main-thread handler. The jobs map ties each drawable to its pending work, so cancellation or
 * close drops late results. After close, no new loads start and queued main-thread work is
 * discarded.
 */
package com.norrovel.android.content

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.norrovel.android.R
import com.norrovel.android.review.ReviewPrismFactory

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.image.AsyncDrawable
import io.noties.markwon.image.AsyncDrawableLoader
import io.noties.markwon.image.AsyncDrawableScheduler
import io.noties.markwon.image.ImageProps
import io.noties.markwon.image.ImageSpanFactory

import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.math.abs

import org.commonmark.node.Image

class ArtifactMarkdown(
    private val context: Context,
    val read: (ArtifactTarget) -> ByteArray,
    private val open: (String) -> Unit,
    val base: String? = null,
) : AutoCloseable {

    /**
     * Once true, load starts no new work and results already posted are dropped instead of
     * applied.
     */
    var closed = false

    internal val main = Handler(Looper.getMainLooper())
    internal val worker = Executors.newFixedThreadPool(2)
    /**
     * An entry means the drawable still wants its result; cancel and close remove entries, which
     * turns the later posted result into a no-op.
     */
    internal val jobs = ConcurrentHashMap<AsyncDrawable, Future<*>>()
    /**
     * Holds the pending long-press runnable per view, so a rebind can remove it from the handler
     * before installing a fresh listener.
     */
    private val gestures = WeakHashMap<TextView, Runnable>()
    /**
     * Keeps the last markdown source per view and a weak reference to the text that render
     * produced, so an unchanged rebind can be skipped.
     */
    private val rendered = WeakHashMap<TextView, Pair<String, WeakReference<CharSequence>>>()
    /**
     * The night-mode choice is read once here, so the highlighter keeps the theme that was active
     * when this object was built.
     */
    private val syntax = ReviewPrismFactory.create(
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
    )

    private val loader = object : AsyncDrawableLoader() {
        override fun load(drawable: AsyncDrawable) {
            // With 16 loads in flight, further drawables are not loaded and stay empty, as are
            // destinations that do not parse.
            if (closed || jobs.size >= 16) return
            val target = ArtifactTarget.parse(drawable.destination, base) ?: return
            jobs[drawable] = worker.submit {
                // Failures from read or decode become null, which leaves the drawable without a
                // result.
                val result = runCatching { bitmap(read(target)) }.getOrNull()
                main.post {
                    // Removing the entry both confirms the load was not cancelled and frees a slot
                    // under the 16-load limit.
                    if (!closed && jobs.remove(drawable) != null && result != null) {
                        drawable.setResult(result)
                    }
                }
            }
        }

        override fun cancel(drawable: AsyncDrawable) {
            jobs.remove(drawable)?.cancel(true)
        }

        override fun placeholder(drawable: AsyncDrawable) = null
    }

    private val markwon = Markwon.builder(context)
        .usePlugin(object : AbstractMarkwonPlugin() {
            override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                builder
                    .syntaxHighlight(syntax)
                    .asyncDrawableLoader(loader)
                    .linkResolver { _, link -> openResolved(link) }
            }

            override fun configureTheme(builder: MarkwonTheme.Builder) {
                builder
                    .codeTextColor(ContextCompat.getColor(context, R.color.ink))
                    .codeBackgroundColor(ContextCompat.getColor(context, R.color.surface_variant))
            }

            override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
                // Images also act as links to their destination.
                builder.setFactory(Image::class.java) { config, props ->
                    arrayOf(
                        ImageSpanFactory().getSpans(config, props),
                        object : URLSpan(ImageProps.DESTINATION.require(props)) {
                            override fun onClick(widget: View) = openResolved(url)
                        },
                    )
                }
            }

            override fun beforeSetText(view: TextView, markdown: Spanned) {
                // Stops drawables of the previous text before new spans replace them; afterSetText
                // then starts the drawables of the new text.
                AsyncDrawableScheduler.unschedule(view)
            }

            override fun afterSetText(view: TextView) {
                AsyncDrawableScheduler.schedule(view)
            }
        }).build()

    fun bind(view: TextView, text: String) {
        val cached = rendered[view]
        // The identity check skips only when the view still shows the exact object this class set;
        // other text or a collected reference forces a re-render.
        if (cached?.first == text && cached.second.get() === view.text) return
        // Clears a long press still pending from the previous listener, so it cannot fire against
        // the new text.
        gestures.remove(view)?.let(main::removeCallbacks)
        markwon.setMarkdown(view, text)
        val span = view.text as? Spannable
        if (span != null) {
            // Link bare web URLs that markdown left without a link span.
            val plain = SpannableString(span.toString())
            Linkify.addLinks(plain, Linkify.WEB_URLS)
            plain.getSpans(0, plain.length, URLSpan::class.java).forEach { detected ->
                val start = plain.getSpanStart(detected)
                val end = plain.getSpanEnd(detected)
                // A detected URL is added only where no existing URLSpan overlaps its range, so
                // markdown links keep their own targets.
                if (span.getSpans(start, end, URLSpan::class.java).isEmpty()) {
                    span.setSpan(object : URLSpan(detected.url) {
                        override fun onClick(widget: View) = openResolved(url)
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        installLinkGestures(view)
        rendered[view] = text to WeakReference(view.text)
    }

    fun openResolved(link: String) {
        // Links that do not parse are ignored.
        ArtifactTarget.parse(link, base)?.let { open(it.location) }
    }

    fun bitmap(bytes: ByteArray): Drawable {
        // This pass reads only the dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Unsupported image" }
        // Downsample until both sides fit within 2048 pixels.
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // For a 5000×3000 image, a sample size of 2 gives 2500 wide, still over the limit, and 4
        // gives 1250×750, so the image decodes at 4.
        while (bounds.outWidth / options.inSampleSize > 2048 || bounds.outHeight / options.inSampleSize > 2048) {
            options.inSampleSize *= 2
        }
        val bitmap = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)) {
            "Unsupported image"
        }
        // Bounds come from the decoded bitmap, not the original size, so layout uses the
        // downsampled dimensions.
        return BitmapDrawable(context.resources, bitmap).apply { setBounds(0, 0, bitmap.width, bitmap.height) }
    }

    // A tap on a link opens it; a long press copies its resolved location instead.
    @Suppress("ClickableViewAccessibility")
    private fun installLinkGestures(view: TextView) {
        // These values are shared between the touch listener and the copy runnable for this one
        // view.
        var candidate: URLSpan? = null
        var suppressClick = false
        var startX = 0f
        var startY = 0f
        val viewRef = WeakReference(view)
        val copy = Runnable {
            val owner = viewRef.get() ?: return@Runnable
            val link = candidate ?: return@Runnable
            // When the link does not parse, its raw URL is copied instead.
            val location = ArtifactTarget.parse(link.url, base)?.location ?: link.url
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("Link", location))
            // Marks the gesture so the following ACTION_UP does not also open the link.
            suppressClick = true
            owner.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
        gestures[view] = copy
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val layout = view.layout ?: return@setOnTouchListener false
                    // Converts the touch point into layout coordinates, accounting for padding and
                    // scroll.
                    val x = event.x - view.totalPaddingLeft + view.scrollX
                    val y = event.y - view.totalPaddingTop + view.scrollY
                    val line = layout.getLineForVertical(y.toInt())
                    val offset = layout.getOffsetForHorizontal(line, x)
                    // Touches past either end of a line would still map to its nearest character,
                    // so they count as misses.
                    candidate = if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
                        (view.text as? Spanned)
                            ?.getSpans(offset, offset, URLSpan::class.java)
                            ?.firstOrNull()
                    } else {
                        null
                    }
                    suppressClick = false
                    startX = event.x
                    startY = event.y
                    if (candidate != null) main.postDelayed(copy, ViewConfiguration.getLongPressTimeout().toLong())
                    // Only touches that start on a link are consumed; all others fall through to
                    // the TextView's own handling.
                    candidate != null
                }
                MotionEvent.ACTION_UP -> {
                    main.removeCallbacks(copy)
                    val span = candidate
                    candidate = null
                    if (span != null && !suppressClick) {
                        // Reports the click to the view before running the link's action.
                        view.performClick()
                        span.onClick(view)
                    }
                    span != null
                }
                MotionEvent.ACTION_MOVE -> {
                    // Movement is measured as dx plus dy; with a slop of 8, a move of 6 and 5
                    // totals 11 and cancels the press.
                    if (abs(event.x - startX) + abs(event.y - startY) > ViewConfiguration.get(context).scaledTouchSlop) {
                        main.removeCallbacks(copy)
                        candidate = null
                    }
                    candidate != null
                }
                MotionEvent.ACTION_CANCEL -> {
                    main.removeCallbacks(copy)
                    candidate = null
                    false
                }
                else -> false
            }
        }
    }

    override fun close() {
        closed = true
        // The flag is set first, so results already posted find closed true and are dropped.
        jobs.values.forEach { it.cancel(true) }
        jobs.clear()
        worker.shutdownNow()
        // Removes pending result posts and long-press runnables, since all of them were posted to
        // this handler.
        main.removeCallbacksAndMessages(null)
    }
}
