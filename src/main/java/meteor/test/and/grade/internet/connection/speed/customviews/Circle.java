/*
 * Draws a gauge from fields that the setters and two animators change, each change followed by
 * invalidate so onDraw repaints. animateValue moves the fill from the current value over half a
 * second and animateColor blends the colour with ArgbEvaluator; starting either cancels the
 * running animator of its kind, and setValue and setColor cancel them too. onDraw derives every
 * size from the smaller side, so the gauge scales with the view.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round gauge: a ring filled clockwise from the top by value / max, with the value in the middle,
 * the label above it and the unit below it.
 * <p>
 * Ping mode (set by setMaxAwesomePingValue): the middle shows the ping value, and animateValue
 * takes a ping in ms, which fills the ring fully at the awesome ping and empties it at the awesome
 * ping plus the max value. setValue always sets the fill directly.
 */
public class Circle extends View {

    private static final int VALUE_ANIMATION_TIME = 500;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float value;
    /**
     * Never changed in this class, so the fill always starts at 0.
     */
    private float minValue = 0f;
    private float maxValue = 100f;
    private String unit;
    private String label;
    private int color = Color.GRAY;
    /**
     * Milliseconds used by animateColor when no duration is given.
     */
    private int colorChangeAnimationTime = 300;

    private boolean pingMode;
    private int maxAwesomePingValue;
    /**
     * The number shown in ping mode, set directly or by animateValue rounded to whole ms; it jumps
     * rather than animates.
     */
    private long pingValue;

    private ValueAnimator valueAnimator;
    private ValueAnimator colorAnimator;

    public Circle(Context context) {
        this(context, null);
    }

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMaxAwesomePingValue(int maxAwesomePingValue) {
        this.maxAwesomePingValue = maxAwesomePingValue;
        // There is no way back: once set, the view stays in ping mode.
        this.pingMode = true;
        invalidate();
    }

    public void setPingValue(long pingValue) {
        this.pingValue = pingValue;
        invalidate();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setValue(float value) {
        // Cancelling first keeps a running animation from overwriting this value on its next
        // frame.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.value = value;
        invalidate();
    }

    public void animateValue(float newValue) {
        float target = newValue;
        if (pingMode) {
            pingValue = Math.round(newValue);
            // Example: max 100 and awesome 20: a 50 ms ping gives 100 - 30 = 70, a 70 % fill; 10
            // ms gives 110, clamped to 100; 150 ms gives -30, clamped to 0.
            target = Math.max(minValue, Math.min(maxValue, maxValue - (newValue - maxAwesomePingValue)));
        }
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        // Starts from the value now drawn, so a call during an animation continues from where the
        // ring is.
        valueAnimator = ValueAnimator.ofFloat(value, target);
        valueAnimator.setDuration(VALUE_ANIMATION_TIME);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }

    public void setColor(int color) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        this.color = color;
        invalidate();
    }

    public void setColorChangeAnimationTime(int colorChangeAnimationTime) {
        this.colorChangeAnimationTime = colorChangeAnimationTime;
    }

    public void animateColor(int newColor) {
        animateColor(newColor, colorChangeAnimationTime);
    }

    public void animateColor(int newColor, int duration) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        // Starts from the current colour, which may be part way through a blend if an earlier
        // animation was cancelled.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, newColor);
        colorAnimator.setDuration(duration);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                color = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        colorAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // Example: a 200 px square gives a 16 px stroke and radius 84, so the stroke's outer edge
        // stays 8 px inside the view.
        float stroke = size * 0.08f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(color);
        // Applied after setColor, which would otherwise reset the alpha to the colour's own.
        trackPaint.setAlpha(0x33);
        canvas.drawCircle(cx, cy, radius, trackPaint);

        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(color);
        // Starts at -90 degrees, the top, and sweeps clockwise; a full fraction draws 360.
        canvas.drawArc(oval, -90f, 360f * fillFraction(), false, arcPaint);

        textPaint.setColor(color);
        textPaint.setTextSize(size * 0.26f);
        // Lowering the baseline by a third of the text size centres the digits roughly on the
        // middle.
        canvas.drawText(valueText(), cx, cy + textPaint.getTextSize() / 3f, textPaint);
        textPaint.setTextSize(size * 0.11f);
        if (label != null) {
            canvas.drawText(label, cx, cy - size * 0.18f, textPaint);
        }
        if (unit != null) {
            canvas.drawText(unit, cx, cy + size * 0.27f, textPaint);
        }
    }

    private float fillFraction() {
        // Guards against dividing by zero or by a negative span when max is set at or below min.
        if (maxValue <= minValue) {
            return 0f;
        }
        // Example: value 35 of max 100 fills 0.35, a 126 degree arc; values outside the range are
        // clamped.
        return Math.max(0f, Math.min(1f, (value - minValue) / (maxValue - minValue)));
    }

    /**
     * Below 10 one decimal is shown (2.5 Mbps), from 10 on a whole number (800 kbps).
     */
    private String valueText() {
        if (pingMode) {
            return String.valueOf(pingValue);
        }
        // Example: 2.46 shows as 2.5, and 10.4 shows as 10.
        return value < 10f ? String.format("%.1f", value) : String.valueOf(Math.round(value));
    }
}
