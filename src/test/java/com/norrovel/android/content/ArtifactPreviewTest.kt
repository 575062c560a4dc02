/*
 * Opens host files in the artifact preview and checks what each kind shows. The root built at
 * construction holds a markdown guide that embeds a PNG and links to a text file, plus a binary
 * file; the fixture serves that root, and applyDebugIntent points the app's settings at that host
 * before any preview opens. open() makes the same launch call the chat page's links use and builds
 * the started intent into an activity. The view helpers walk the decor view to find the content
 * view and the toolbar, so touches and menu actions reach them as a person's would.
 */
package com.norrovel.android.content

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.norrovel.android.R
import com.norrovel.android.data.SettingsStore
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.waitUntil
import com.norrovel.stubhost.HostSettings
import io.noties.markwon.image.AsyncDrawableSpan
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Native graphics measure text as a device does, so a touch lands on the link.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtifactPreviewTest {
  /**
   * The guide's image and link are relative, so they resolve against docs/; the PNG is a real 6x4
   * image.
   */
  private val root = Files.createTempDirectory("files").toFile().apply {
    File(this, "docs").mkdirs()
    File(this, "docs/guide.md").writeText("# Guide\n\n![shot](shot.png)\n\nSee [notes](notes.txt).\n")
    File(this, "docs/notes.txt").writeText("plain notes\n")
    File(this, "docs/data.bin").writeBytes(byteArrayOf(1, 0, 2))
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
    File(this, "docs/shot.png").writeBytes(png.toByteArray())
  }

  @get:Rule val fixture = HostFixture(HostSettings(root = root))
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun previewsHostMarkdownImagesTextAndBinaryFiles() {
    SettingsStore.applyDebugIntent(app, fixture.intent())
    val body = textView(open("docs/guide.md"))
    // The heading renders without its # marker, so the body text starts with Guide once loaded.
    waitUntil { body.text.startsWith("Guide") }
    // The inline image comes through the same reader.
    val image = (body.text as Spanned).getSpans(0, body.text.length, AsyncDrawableSpan::class.java).single()
    // The image span's drawable has a result once the PNG has been read from the host and decoded.
    waitUntil { image.drawable.hasResult() }

    // A long press on the link copies its location; a tap opens it in a nested preview.
    val link = (body.text as Spanned).let { it.getSpanStart(it.getSpans(0, it.length, URLSpan::class.java).single { span -> span.url == "notes.txt" }) }
    touch(body, link, MotionEvent.ACTION_DOWN)
    // Idling the main looper just past the long-press timeout lets the long press fire before the
    // finger lifts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
    touch(body, link, MotionEvent.ACTION_UP)
    // The copied location is notes.txt resolved against the guide's folder, and the long press
    // starts no activity.
    assertEquals("docs/notes.txt", clipboard())
    assertNull(shadowOf(app).nextStartedActivity)
    touch(body, link, MotionEvent.ACTION_DOWN)
    touch(body, link, MotionEvent.ACTION_UP)
    // A quick down and up is a tap, which starts a nested preview; building its intent shows it
    // reads the notes file.
    val notes = Robolectric.buildActivity(ArtifactPreviewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    waitUntil { textView(notes).text.toString() == "plain notes\n" }

    val shot = open("docs/shot.png")
    waitUntil { (content(shot) as? ImageView)?.drawable != null }
    val toolbar = views(shot.window.decorView).filterIsInstance<MaterialToolbar>().single()
    // The toolbar's first item copies the previewed file's path.
    toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
    assertEquals("docs/shot.png", clipboard())

    val binary = open("docs/data.bin")
    // data.bin is not shown as text; the preview shows content_unsupported instead.
    waitUntil { textView(binary).text.toString() == binary.getString(R.string.content_unsupported) }
  }

  @Test
  fun showsWhyAnHttpsLinkFailed() {
    SettingsStore.applyDebugIntent(app, fixture.intent())
    val remote = open("https://example.com/readme.md")
    // The failure message starts with content_failed and a newline, followed by the reason. The
    // longer wait leaves time for the remote request to fail.
    waitUntil(25_000) { textView(remote).text.startsWith(remote.getString(R.string.content_failed) + "\n") }
  }

  /** Opens location as the chat page's links do, from an activity. */
  private fun open(location: String): ArtifactPreviewActivity {
    // A throwaway activity makes the launch, and the application's shadow records the intent it
    // starts.
    ArtifactPreviewActivity.open(Robolectric.buildActivity(Activity::class.java).setup().get(), location)
    return Robolectric.buildActivity(ArtifactPreviewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
  }

  private fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /** The view the preview shows its content in: the only child of its scroll view. */
  private fun content(activity: ArtifactPreviewActivity): View? =
    views(activity.window.decorView).firstOrNull { it.parent is ScrollView }

  /**
   * The cast fails if the content is an image rather than text.
   */
  private fun textView(activity: ArtifactPreviewActivity) = content(activity) as TextView

  /** Sends one touch event at the character offset of the text view, as a finger would. */
  private fun touch(view: TextView, offset: Int, action: Int) {
    // A text view has no layout until it is measured, so offsets cannot be mapped before then.
    waitUntil { view.layout != null }
    val line = view.layout.getLineForOffset(offset)
    // x is the character's left edge plus the padding plus one pixel, inside the glyph; y is the
    // middle of its line, shifted by the top padding.
    val x = view.layout.getPrimaryHorizontal(offset) + view.totalPaddingLeft + 1
    val y = (view.layout.getLineTop(line) + view.layout.getLineBottom(line)) / 2f + view.totalPaddingTop
    val now = SystemClock.uptimeMillis()
    // Down time and event time are the same, with meta state 0.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  private fun clipboard() =
    (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
}
