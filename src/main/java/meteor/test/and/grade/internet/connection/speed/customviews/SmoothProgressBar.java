/*
 * Replaces ProgressBar's determinate drawing with two rectangles: a faint full-width track and a
 * solid bar sized to the progress. Colour changes go through applyColor, which also tints the
 * framework's indeterminate drawable. This keeps both modes the same colour. setColor and
 * animateColor share one animator field, so each cancels the other's running fade.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar from 0 to 1000 (fine steps, so an animated progress moves smoothly),
 * drawn as a bar in its colour over a faint track. While indeterminate, the framework's
 * indeterminate drawable is drawn, tinted with the same colour.
 */
public class SmoothProgressBar extends ProgressBar {

    /**
     * Progress runs from 0 to 1000, so callers must scale their values to this range.
     */
    private static final int MAX_PROGRESS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int color = Color.GRAY;

    private int colorChangeAnimationDuration = 300;

    private ValueAnimator colorAnimator;

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style is passed as the default style attribute so the framework supplies
        // a horizontal indeterminate drawable.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(MAX_PROGRESS);
    }

    public void setColor(int color) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        applyColor(color);
    }

    public void setColorChangeAnimationDuration(int colorChangeAnimationDuration) {
        this.colorChangeAnimationDuration = colorChangeAnimationDuration;
    }

    public void animateColor(int newColor) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        // The fade starts from the colour currently applied, so an interrupted fade continues
        // without a jump.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, newColor);
        colorAnimator.setDuration(colorChangeAnimationDuration);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyColor((Integer) animation.getAnimatedValue());
            }
        });
        colorAnimator.start();
    }

    private void applyColor(int newColor) {
        color = newColor;
        Drawable indeterminate = getIndeterminateDrawable();
        if (indeterminate != null) {
            // SRC_ATOP replaces the drawable's colours but keeps its transparency, so only its
            // visible pixels are tinted.
            indeterminate.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (isIndeterminate()) {
            // In indeterminate mode the framework draws its animated drawable, which applyColor
            // has already tinted.
            super.onDraw(canvas);
            return;
        }
        paint.setColor(color);
        // The track is the same colour at alpha 0x33, roughly 20% opacity.
        paint.setAlpha(0x33);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // setColor resets the alpha along with the colour, so the bar is drawn with the colour's
        // own opacity rather than the track's.
        paint.setColor(color);
        // The float cast avoids integer truncation. Worked example: a 500 px bar at progress 250
        // gets a 500 × 250 / 1000 = 125 px filled width.
        canvas.drawRect(0, 0, getWidth() * getProgress() / (float) getMax(), getHeight(), paint);
    }
}
