/*
 * A custom-drawn slider that snaps a thumb to one of several evenly spaced stops, one per label in
 * a string-array resource. indexAt maps a touch x to a stop, and stopX maps a stop back to its
 * centre x. onTouchEvent and onDraw share selectedIndex, and only the release of a touch notifies
 * the listener.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callback.TabListener;

/**
 * Period slider with four stops: 0 day, 1 week, 2 month (the default) and 3 three months. A track
 * joins the stops, the thumb sits on the chosen one, and each stop's name is written below it.
 * Touching moves the thumb to the nearest stop; on release the stop is reported to the listener.
 */
public class TimeSlider extends View {

    private static final int DEFAULT_INDEX = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Loaded once in the constructor. Its length sets the number of stops, and all spacing is
     * derived from that length.
     */
    private final String[] labels;

    private int selectedIndex = DEFAULT_INDEX;

    private TabListener listener;

    public TimeSlider(Context context) {
        this(context, null);
    }

    public TimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        labels = context.getResources().getStringArray(R.array.time_slider_periods);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTimeSliderValueChange(TabListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // While the finger is down or moving, the thumb follows it without notifying the
                // listener. Returning true keeps the rest of the gesture coming to this view.
                selectedIndex = indexAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                selectedIndex = indexAt(event.getX());
                invalidate();
                if (listener != null) {
                    listener.onTabSelected(selectedIndex);
                }
                // performClick lets accessibility services see the tap.
                performClick();
                return true;
            default:
                // Other actions, such as a cancel, go to View. On a cancel the thumb stays where
                // it was last dragged, but the listener is not called.
                return super.onTouchEvent(event);
        }
    }

    /**
     * The width is split into one equal part per stop, with the stop in the middle of its part.
     */
    private int indexAt(float x) {
        // Worked example: with 4 labels and a width of 400, x = 250 gives 250 × 4 / 400 = 2.5,
        // which truncates to stop 2. Touches beyond either edge clamp to the first or last stop.
        int index = (int) (x * labels.length / getWidth());
        return Math.max(0, Math.min(labels.length - 1, index));
    }

    private float stopX(int index) {
        // The stop sits at the centre of its equal part. With width 400 and 4 labels, stop 2 is at
        // 400 × 5 / 8 = 250.
        return getWidth() * (2 * index + 1) / (2f * labels.length);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        // All sizes scale with the height: the track sits at 35% down, the label baseline at 90%,
        // and each stop dot has a radius of 8%.
        float trackY = height * 0.35f;
        float stopRadius = height * 0.08f;

        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(stopRadius / 2f);
        // The track joins the centres of the first and last stops, not the view's edges.
        canvas.drawLine(stopX(0), trackY, stopX(labels.length - 1), trackY, paint);
        paint.setTextSize(height * 0.25f);
        for (int i = 0; i < labels.length; i++) {
            paint.setColor(i == selectedIndex ? Color.DKGRAY : Color.GRAY);
            canvas.drawCircle(stopX(i), trackY, stopRadius, paint);
            canvas.drawText(labels[i], stopX(i), height * 0.9f, paint);
        }
        paint.setColor(Color.DKGRAY);
        // The thumb is drawn last, at twice the stop radius, so it covers the chosen stop's dot.
        canvas.drawCircle(stopX(selectedIndex), trackY, stopRadius * 2f, paint);
    }
}
