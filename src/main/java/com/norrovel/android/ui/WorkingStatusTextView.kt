/*
 * Pulses alpha between 1 and 0.45 with an endless, reversing animator while the view is working
 * and attached. The isWorking setter and attaching both go through updatePulse. It starts the
 * animator only if it is not already started, and otherwise cancels it and restores full opacity.
 */
package com.norrovel.android.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * A status label that pulses its opacity while isWorking is set, and only while it is attached,
 * so recycled or off-screen rows leave no animation running.
 */
class WorkingStatusTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var isWorking: Boolean = false
        set(value) {
            // Setting the same value again skips updatePulse entirely.
            if (field == value) return
            field = value
            updatePulse()
        }

    private val pulse = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.45f).apply {
        duration = PULSE_MS
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updatePulse()
    }

    override fun onDetachedFromWindow() {
        // Stopping here and resetting alpha means a view that is reattached while idle is not left
        // dimmed partway through a pulse.
        pulse.cancel()
        alpha = 1f
        super.onDetachedFromWindow()
    }

    private fun updatePulse() {
        if (isWorking && isAttachedToWindow) {
            if (!pulse.isStarted) pulse.start()
        } else {
            pulse.cancel()
            alpha = 1f
        }
    }

    private companion object {
        /**
         * One direction takes 900 ms, so a full dim-and-back cycle lasts 1.8 s.
         */
        const val PULSE_MS = 900L
    }
}
