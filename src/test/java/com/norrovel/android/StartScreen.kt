package com.norrovel.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import com.norrovel.android.testing.HostFixture
import com.norrovel.android.testing.visibleText
import com.norrovel.android.testing.waitUntil
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test (surefire runs it only when named with -Dtest=StartScreen): the
 * stand-in host with one shell session, and MainActivity opened with the debug extras pointing at
 * it; prints the screen's visible text and writes a screenshot to <buildDir>/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class StartScreen {
  @get:Rule val fixture = HostFixture()

  @Test
  fun start() {
    fixture.host.startSession("shell")
    val activity = Robolectric.buildActivity(MainActivity::class.java, fixture.intent()).setup().get()
    val list = activity.findViewById<RecyclerView>(R.id.sessionList)
    waitUntil { list.childCount == fixture.host.sessions.size }
    val root = activity.window.decorView
    println(visibleText(root).joinToString("\n"))
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File(System.getProperty("buildDir") ?: "target", "start.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: $file")
  }
}
