/*
 * Tests the app's custom views with Robolectric. A view is drawn into a bitmap canvas, and the
 * test reads back what ShadowCanvas recorded: arcs, circles, lines, rects and text with their
 * paints. Touch-driven views get synthesised MotionEvents. Animations are advanced with `idle`,
 * which other test classes also import together with `touch`. Several tests pause the shared
 * ShadowChoreographer so that animations can be caught part-way through.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

/** Each view, set the way its callers set it, draws what it was given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomViewsTest {

    /**
     * AppTheme is wrapped around the application so that theme attributes read by the views, and
     * by layouts inflated from this context, resolve.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * The view is measured at an exact size and laid out at the origin first, because onDraw would
     * otherwise see a 0×0 view. It is then drawn on a real ARGB bitmap canvas, and the shadow is
     * returned so the recorded draw calls can be queried by index.
     */
    private static ShadowCanvas draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /**
     * Collects every drawn string in drawing order, so a test can check that a value, label and
     * unit all appeared without caring about their order.
     */
    private static List<String> texts(ShadowCanvas canvas) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** In frame-sized steps: a paused Choreographer may skip frames on one long idle. */
    public static void idle(long ms) {
        // Rounds up to whole 10 ms steps: idle(15) runs two steps, 20 ms in all, and idle(0) runs
        // nothing.
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant, and meta state is 0. A test's later MOVE
        // and UP events therefore each look like a fresh event at the current clock.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void circleShowsSpeedWithUnitLabelAndColour() {
        // 12 of a maximum of 24 is half the ring, hence the expected 180° sweep on the first arc.
        Circle circle = new Circle(context);
        circle.setMaxValue(24);
        circle.setUnit("Mbps");
        circle.setLabel("Download");
        circle.setColor(Color.RED);
        circle.setValue(12f);

        ShadowCanvas canvas = draw(circle, 200, 200);
        assertEquals(180f, canvas.getDrawnArc(0).sweepAngle, 0.01f);
        assertEquals(Color.RED, canvas.getDrawnArc(0).paint.getColor());
        assertTrue(texts(canvas).containsAll(Arrays.asList("12", "Download", "Mbps")));
    }

    @Test
    public void circleInPingModeFillsMoreForLowerPingAndAnimatesColour() {
        // In ping mode a lower ping fills more of the ring. The expected 180° for a ping of 90
        // matches (150 − 90) / (150 − 30) = 0.5 of the span between the poor and awesome bounds.
        Circle circle = new Circle(context);
        // Awesome 30 ms, poor 150 ms
        circle.setMaxValue(120);
        circle.setMaxAwesomePingValue(30);
        circle.setColorChangeAnimationTime(30);
        // Both the value and the colour change are animated, the colour over 30 ms. The following
        // idle(1000) lets both settle before drawing.
        circle.animateValue(90f);
        circle.animateColor(Color.BLUE);
        idle(1000);

        ShadowCanvas canvas = draw(circle, 200, 200);
        assertEquals(180f, canvas.getDrawnArc(0).sweepAngle, 0.01f);
        assertEquals(Color.BLUE, canvas.getDrawnArc(0).paint.getColor());
        assertTrue(texts(canvas).contains("90"));

        // The details screen: full ring for an awesome ping, the ping written in the middle
        circle.setValue(circle.getMaxValue());
        circle.setPingValue(25);
        canvas = draw(circle, 200, 200);
        assertEquals(360f, canvas.getDrawnArc(0).sweepAngle, 0.01f);
        assertTrue(texts(canvas).contains("25"));
    }

    @Test
    public void circularTextViewIsColouredByItsRating() {
        // The badge takes its colours from SpeedColors.INSTANCE, so the colours must be loaded
        // before the rating is set and drawn.
        SpeedColors.INSTANCE.load(context);
        CircularTextView badge = new CircularTextView(context);
        badge.setPerformance(PerformanceRating.AWESOME);
        badge.setLabelText("12");

        ShadowCanvas canvas = draw(badge, 40, 40);
        assertEquals(SpeedColors.INSTANCE.getAwesomeColor(), canvas.getDrawnCircle(0).paint.getColor());
        assertEquals(SpeedColors.INSTANCE.getAwesomeTextColor(), badge.getCurrentTextColor());
        assertEquals("12", badge.getText().toString());

        badge.setPerformance(PerformanceRating.POOR);
        // setStyle(true) draws the badge as an outline: the circle's paint is STROKE and still has
        // the rating's colour.
        badge.setStyle(true);
        canvas = draw(badge, 40, 40);
        assertEquals(SpeedColors.INSTANCE.getPoorColor(), canvas.getDrawnCircle(0).paint.getColor());
        assertEquals(Paint.Style.STROKE, canvas.getDrawnCircle(0).paint.getStyle());
    }

    @Test
    public void meteorTrailFlickersWhileStartedAndTakesTheAnimatedColour() {
        // A value of 1 out of a maximum of 1 gives the longest trail; the stopped length below is
        // the reference for it.
        Meteor meteor = new Meteor(context);
        meteor.setMaxValue(1);
        meteor.setColor(Color.GRAY);
        meteor.setGradientColor(Color.GRAY);
        meteor.setValue(1);
        meteor.setColorAnimationTime(30);
        // Frames come only as the clock passes them, so the flicker can be caught mid-way
        ShadowChoreographer.setPaused(true);
        meteor.start();
        meteor.animateColor(Color.GREEN);
        // The flicker and the 30 ms colour change both need frames; 200 ms of clock at 10 ms steps
        // delivers them.
        idle(200);

        ShadowCanvas canvas = draw(meteor, 100, 100);
        assertEquals(Color.GREEN, canvas.getDrawnCircle(0).paint.getColor());
        // Horizontal length of the first line drawn while flickering; it must come out shorter
        // than the stopped trail.
        float running = canvas.getDrawnLine(0).stopX - canvas.getDrawnLine(0).startX;

        meteor.stop();
        canvas = draw(meteor, 100, 100);
        float stopped = canvas.getDrawnLine(0).stopX - canvas.getDrawnLine(0).startX;
        // Head radius 12: the full trail spans 100 - 2 * 12
        assertEquals(76f, stopped, 0.01f);
        assertTrue(running < stopped);
    }

    @Test
    public void progressBarDrawsItsProgressOutOfAThousandInItsColour() {
        // Progress runs out of 1000, so 500 on a 400 px bar ends the filled rect at x = 200.
        SmoothProgressBar bar = new SmoothProgressBar(context);
        bar.setColor(Color.RED);
        bar.setProgress(500);
        bar.setColorChangeAnimationDuration(30);
        bar.animateColor(Color.BLUE);
        // 100 ms covers the 30 ms colour change, so the last rect is drawn fully in blue.
        idle(100);

        ShadowCanvas canvas = draw(bar, 400, 10);
        assertEquals(200f, canvas.getLastDrawnRect().rect.right, 0.01f);
        assertEquals(Color.BLUE, canvas.getLastDrawnRect().paint.getColor());

        // Only the presence of an indeterminate drawable is checked, not what it draws.
        bar.setIndeterminate(true);
        assertNotNull(bar.getIndeterminateDrawable());
    }

    @Test
    public void timeSliderReportsThePickedPeriod() {
        // The slider is taken from the history layout so that it carries the attributes set in
        // that XML, rather than defaults from a bare constructor.
        TimeSlider slider = (TimeSlider) LayoutInflater.from(context).inflate(R.layout.fragment_history, null)
                .findViewById(R.id.timeSlider);
        final List<Integer> picked = new ArrayList<>();
        slider.setOnTimeSliderValueChange(position -> picked.add(position));
        // Drawing lays the slider out at 400 px wide, which the touch coordinates below depend on.
        draw(slider, 400, 48);

        // With four equal stops of 100 px each, a tap at 390 lands on stop 3.
        touch(slider, MotionEvent.ACTION_DOWN, 390, 20);
        touch(slider, MotionEvent.ACTION_UP, 390, 20);
        // The press at 250 would be stop 2, but the list expects only 3 and then 0. Stop 0 is
        // where the drag releases at x 20, and nothing is reported for the stop where the press
        // began.
        touch(slider, MotionEvent.ACTION_DOWN, 250, 20);
        touch(slider, MotionEvent.ACTION_MOVE, 20, 20);
        touch(slider, MotionEvent.ACTION_UP, 20, 20);
        assertEquals(Arrays.asList(3, 0), picked);
    }

    @Test
    public void customScrollViewScrollsOnlyWhileEnabled() {
        CustomScrollView scrollView = new CustomScrollView(context);
        View content = new View(context);
        // 2000 px of content in a 100 px viewport gives the scroll view room to move.
        content.setMinimumHeight(2000);
        scrollView.addView(content);
        draw(scrollView, 100, 100);

        // The finger moves upward from y 90 to y 10, which scrolls the content down, so scrollY
        // must become positive.
        drag(scrollView);
        assertTrue(scrollView.getScrollY() > 0);

        // The position is reset first so that the disabled case starts from 0 and any movement
        // would show.
        scrollView.scrollTo(0, 0);
        scrollView.setEnableScrolling(false);
        drag(scrollView);
        assertEquals(0, scrollView.getScrollY());
    }

    /**
     * Press at y 90, eight moves in 10 px steps up to y 10, then release at y 10: an 80 px upward
     * drag spread over several events.
     */
    private static void drag(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 50, 90);
        for (int y = 80; y >= 10; y -= 10) {
            touch(view, MotionEvent.ACTION_MOVE, 50, y);
        }
        touch(view, MotionEvent.ACTION_UP, 50, 10);
    }

    @Test
    public void switchReportsEachChangeToItsListener() {
        Switch experienceSwitch = (Switch) LayoutInflater.from(context)
                .inflate(R.layout.activity_settings_meteoric_experience, null)
                .findViewById(R.id.swMeteoricExperience);
        // The state is set before the listener is attached, so this call is not recorded in
        // `changes`.
        experienceSwitch.setChecked(false);
        final List<Boolean> changes = new ArrayList<>();
        experienceSwitch.setOnCheckedChangeListener((button, isChecked) -> changes.add(isChecked));

        // performClick and toggle each flip the state and report it, giving true then false and
        // leaving the switch unchecked.
        experienceSwitch.performClick();
        experienceSwitch.toggle();
        assertEquals(Arrays.asList(true, false), changes);
        assertFalse(experienceSwitch.isChecked());
    }
}
