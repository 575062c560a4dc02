package com.norrovel.android.brain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A voice orb: a filled circle whose size follows the microphone level and whose colour follows
 * the call state, with a faint halo outside it. Compact mode (the small orb in other screens'
 * toolbars) drops the halo and uses the whole view for the circle. Written in Java so Kotlin
 * callers can use both {@code mode = ...} / {@code level = ...} and setMode(...) / setLevel(...).
 */
public class VoiceLevelView extends View {
    public enum Mode { CONNECTING, WAITING_WAKE, LISTENING, THINKING, SPEAKING, TOOL }

    /** Each frame moves the drawn level this share of the way toward the latest level. */
    private static final float SMOOTHING = 0.35f;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Mode mode = Mode.CONNECTING;
    private float level;
    private float shownLevel;
    private boolean compact;

    public VoiceLevelView(Context context) {
        this(context, null);
    }

    public VoiceLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        if (this.mode == mode) return;
        this.mode = mode;
        invalidate();
    }

    public float getLevel() {
        return level;
    }

    /** Levels outside 0..1 are clamped. */
    public void setLevel(float level) {
        this.level = Math.max(0f, Math.min(1f, level));
        invalidate();
    }

    public void setCompactMode(boolean compact) {
        if (this.compact == compact) return;
        this.compact = compact;
        invalidate();
    }

    /** Drops the level to zero at once, without the smoothing. */
    public void clear() {
        level = 0f;
        shownLevel = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        shownLevel += (level - shownLevel) * SMOOTHING;
        if (Math.abs(level - shownLevel) < 0.005f) shownLevel = level;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float maxRadius = Math.min(width, height) / 2f;
        if (maxRadius <= 0f) return;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        int color = colorFor(mode);
        fill.setColor(color);
        // Silence keeps a resting circle; full level fills the view (compact) or reaches the halo.
        float rest = compact ? 0.62f : 0.42f;
        float top = compact ? 1f : 0.78f;
        float radius = maxRadius * (rest + (top - rest) * shownLevel);
        if (!compact) {
            halo.setColor(color);
            halo.setAlpha(40 + (int) (60 * shownLevel));
            canvas.drawCircle(centerX, centerY, maxRadius, halo);
        }
        canvas.drawCircle(centerX, centerY, radius, fill);
        // Keeps drawing frames until the shown level has caught up.
        if (shownLevel != level) postInvalidateOnAnimation();
    }

    private static int colorFor(Mode mode) {
        switch (mode) {
            case WAITING_WAKE:
                return 0xFF5F6B7A;
            case LISTENING:
                return 0xFF34C759;
            case THINKING:
                return 0xFFFFB020;
            case SPEAKING:
                return 0xFF4C8DFF;
            case TOOL:
                return 0xFFAF52DE;
            case CONNECTING:
            default:
                return 0xFF9AA0A6;
        }
    }
}
