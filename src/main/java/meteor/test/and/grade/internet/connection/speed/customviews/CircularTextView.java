/*
 * Draws a round rating badge behind its own text. Two setters, setPerformance and setStyle, change
 * the state that both the text colour and the disc depend on. Each one recolours the text at once
 * and requests a redraw, and onDraw paints the circle before the framework draws the centred text
 * on top.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

/**
 * Round rating badge: a disc in the rating's colour from SpeedColors, with an optional label text
 * in the middle. The outlined style draws a ring instead, with the text in the rating's colour.
 */
public class CircularTextView extends AppCompatTextView {

    /**
     * Reused on every draw. onDraw resets its colour, style and stroke width each time, so nothing
     * from an earlier frame carries over.
     */
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PerformanceRating performance;

    private boolean outlined;

    public CircularTextView(Context context) {
        this(context, null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // At construction the rating is still null and the style is filled, so textColorFor gives
        // the poor text colour.
        applyTextColor();
    }

    public void setPerformance(PerformanceRating performance) {
        this.performance = performance;
        applyTextColor();
        invalidate();
    }

    public void setStyle(boolean outlined) {
        this.outlined = outlined;
        applyTextColor();
        invalidate();
    }

    public void setLabelText(String text) {
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The ring's stroke is 8% of the shorter side. The radius is reduced by half the stroke so
        // the ring stays inside the view. For a 100 px side, the stroke is 8, the radius is 46,
        // and the outer edge lands at 50.
        float stroke = outlined ? size * 0.08f : 0f;
        circlePaint.setColor(SpeedColors.INSTANCE.colorFor(performance));
        circlePaint.setStyle(outlined ? Paint.Style.STROKE : Paint.Style.FILL);
        circlePaint.setStrokeWidth(stroke);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (size - stroke) / 2f, circlePaint);
        // Called last so the label is painted over the disc, not hidden by it.
        super.onDraw(canvas);
    }

    private void applyTextColor() {
        // An outlined badge writes its text in the rating colour to match the ring. A filled badge
        // uses the rating's separate text colour, so the text shows against the disc.
        setTextColor(outlined ? SpeedColors.INSTANCE.colorFor(performance) : textColorFor(performance));
    }

    private static int textColorFor(PerformanceRating rating) {
        SpeedColors colors = SpeedColors.INSTANCE;
        // A null rating is treated like any unlisted rating and gets the poor text colour.
        if (rating == null) {
            return colors.getPoorTextColor();
        }
        switch (rating) {
            case AWESOME:
                return colors.getAwesomeTextColor();
            case VERY_GOOD:
                return colors.getVeryGoodTextColor();
            case OK:
                return colors.getOkTextColor();
            default:
                return colors.getPoorTextColor();
        }
    }
}
