/*
 * Draws a meteor whose trail length tracks a value against a maximum. Plain setters change the
 * value, maximum and colours and request a redraw, and animateColor fades between colours instead.
 * start and stop control a looping animator that scales the trail length through the flicker
 * field. onDraw combines value, maxValue and flicker into the trail length each frame. A colour
 * animation and a plain setColor both write the color field, so each one cancels the other before
 * it writes.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A meteor: a round head at the bottom left with a trail towards the top right, fading from the
 * colour through the gradient colour to transparent. The trail is value / max of the diagonal
 * long, and flickers while the meteor is started.
 */
public class Meteor extends View {

    /**
     * Length in milliseconds of one leg of the flicker. With REVERSE repeat, a full
     * shrink-and-grow cycle takes twice this.
     */
    private static final int FLICKER_TIME = 400;

    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int value;
    /**
     * A default of 1 keeps the fraction well defined before any maximum is set. onDraw still
     * treats a maximum of zero or less as an empty trail.
     */
    private int maxValue = 1;
    private int color = Color.GRAY;
    private int gradientColor = Color.GRAY;
    private int colorAnimationTime = 300;
    /**
     * Multiplier on the trail length, between 0.7 and 1. It is held at 1 whenever the flicker is
     * stopped.
     */
    private float flicker = 1f;

    private ValueAnimator flickerAnimator;
    private ValueAnimator colorAnimator;

    public Meteor(Context context) {
        this(context, null);
    }

    public Meteor(Context context, AttributeSet attrs) {
        super(context, attrs);
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setColor(int color) {
        // Cancelling first stops a running colour fade from overwriting the colour set here on its
        // next frame.
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        this.color = color;
        invalidate();
    }

    public void setGradientColor(int gradientColor) {
        this.gradientColor = gradientColor;
        invalidate();
    }

    public void setColorAnimationTime(int colorAnimationTime) {
        this.colorAnimationTime = colorAnimationTime;
    }

    public void animateColor(int newColor) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        // The fade starts from the colour currently shown. A fade that interrupts another one
        // therefore continues from the in-between colour without a jump.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, newColor);
        colorAnimator.setDuration(colorAnimationTime);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                color = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        colorAnimator.start();
    }

    /**
     * Starts the trail flickering, from the beginning if it already was.
     */
    public void start() {
        stop();
        // The trail shrinks to 70% of its length and grows back, repeating until stop cancels it.
        flickerAnimator = ValueAnimator.ofFloat(1f, 0.7f);
        flickerAnimator.setDuration(FLICKER_TIME);
        flickerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        flickerAnimator.setRepeatMode(ValueAnimator.REVERSE);
        flickerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flicker = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        flickerAnimator.start();
    }

    /**
     * Stops the flicker and leaves the trail at its full length.
     */
    public void stop() {
        if (flickerAnimator != null) {
            flickerAnimator.cancel();
            flickerAnimator = null;
        }
        flicker = 1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float headRadius = size * 0.12f;
        float headX = headRadius;
        float headY = getHeight() - headRadius;
        // The ratio is clamped to the range 0 to 1. With a maximum of 60, a value of 30 gives 0.5,
        // a value of 90 gives 1, and any negative value gives 0.
        float fraction = maxValue > 0 ? Math.max(0f, Math.min(1f, value / (float) maxValue)) : 0f;
        // The trail runs at 45 degrees: it reaches as far right as it reaches up.
        float reach = (size - 2 * headRadius) * fraction * flicker;
        float tailX = headX + reach;
        float tailY = headY - reach;

        // With no reach the line would have zero length, so only the head is drawn.
        if (reach > 0) {
            trailPaint.setStrokeWidth(headRadius * 1.6f);
            // A new gradient is built on every frame because its end points move with reach.
            trailPaint.setShader(new LinearGradient(headX, headY, tailX, tailY,
                    new int[]{color, gradientColor, gradientColor & 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            canvas.drawLine(headX, headY, tailX, tailY, trailPaint);
        }
        // The head is drawn after the trail so it covers the trail's round cap at the start.
        headPaint.setColor(color);
        canvas.drawCircle(headX, headY, headRadius, headPaint);
    }
}
