package com.norrovel.android.brain

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norrovel.android.R

/**
 * The dictation panel's microphone meter: a rounded track with a bar filled to the current level.
 */
class DictationLevelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.line)
    }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.green)
    }
    private var level = 0f

    /** Levels outside 0..1 are clamped. */
    fun setLevel(level: Float) {
        val next = level.coerceIn(0f, 1f)
        if (next == this.level) return
        this.level = next
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        if (right <= left || bottom <= top) return
        val corner = (bottom - top) / 2f
        canvas.drawRoundRect(left, top, right, bottom, corner, corner, track)
        // The filled part never gets narrower than the bar is tall, so silence still shows a dot.
        val filled = maxOf(left + (right - left) * level, left + 2f * corner).coerceAtMost(right)
        canvas.drawRoundRect(left, top, filled, bottom, corner, corner, bar)
    }
}
