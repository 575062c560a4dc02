package com.norrovel.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Lays the activity out edge to edge and pads root by the system bars (and display cutout), on
 * top of the padding it has in the layout.
 *
 * With avoidIme, the part of the keyboard that rises above the bottom bar is added as bottom
 * padding too: to imeView when given (so only that view, e.g. a composer, is lifted and its
 * background fills the space), otherwise to root. While fullBleed returns true, root gets no
 * inset padding at all, so a full-screen surface can draw behind the bars; the lambda is read on
 * every insets pass, so callers request a new pass when its answer changes.
 *
 * The insets are passed on unconsumed, so child views can still apply their own.
 */
fun applyWindowInsets(
    root: View,
    avoidIme: Boolean = false,
    imeView: View? = null,
    fullBleed: (() -> Boolean)? = null,
) {
    root.context.findActivity()?.let { WindowCompat.setDecorFitsSystemWindows(it.window, false) }
    val base = Insets.of(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
    val imeBase = imeView?.paddingBottom ?: 0
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
        val bars = if (fullBleed?.invoke() == true) {
            Insets.NONE
        } else {
            insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        }
        val ime = if (avoidIme) {
            (insets.getInsets(WindowInsetsCompat.Type.ime()).bottom - bars.bottom).coerceAtLeast(0)
        } else {
            0
        }
        view.setPadding(
            base.left + bars.left,
            base.top + bars.top,
            base.right + bars.right,
            base.bottom + bars.bottom + if (imeView == null) ime else 0,
        )
        imeView?.setPadding(imeView.paddingLeft, imeView.paddingTop, imeView.paddingRight, imeBase + ime)
        insets
    }
    ViewCompat.requestApplyInsets(root)
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
