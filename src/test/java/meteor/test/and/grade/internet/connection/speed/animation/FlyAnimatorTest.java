/*
 * Checks that FlyAnimator holds a view still through a start delay, then flies it to the target
 * and calls the end callback. The Choreographer is paused and the clock is driven by the shared
 * `idle` helper in 10 ms steps, so frames arrive only as time passes. The second half reuses the
 * same animator and view. That call uses an interpolator set from a resource, no delay and no
 * listener.
 */
package meteor.test.and.grade.internet.connection.speed.animation;

import static meteor.test.and.grade.internet.connection.speed.customviews.CustomViewsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlyAnimatorTest {

    /**
     * Set by the end callback of the first move; the test reads it before and after the flight.
     */
    private boolean ended;

    @Test
    public void movesTheViewToTheTargetAfterTheDelayAndCallsTheEndListener() {
        // Frames come only as the clock passes them, so the delay can be seen
        ShadowChoreographer.setPaused(true);
        View view = new View(RuntimeEnvironment.getApplication());
        FlyAnimator animator = new FlyAnimator(RuntimeEnvironment.getApplication());
        // At 150 ms the view has not moved at all, so the 200 is the wait and the 100 the flight
        // time; the view should arrive by 300 ms.
        animator.moveTo(view, 120f, 340f, 200, 100, () -> ended = true, new AccelerateInterpolator());

        // 150 ms lies inside the 200 ms wait, so x is still 0 and the callback has not run.
        idle(150);
        assertEquals(0f, view.getX(), 0f);
        assertFalse(ended);

        // 150 + 300 = 450 ms, well past the 300 ms arrival; the 0.01 tolerance allows for float
        // rounding at the last frame.
        idle(300);
        assertEquals(120f, view.getX(), 0.01f);
        assertEquals(340f, view.getY(), 0.01f);
        assertTrue(ended);

        // The five-argument form: the animator's own interpolator, no listener
        animator.setInterpolator(RuntimeEnvironment.getApplication(), android.R.interpolator.decelerate_cubic);
        // With no wait and a 100 ms flight, 300 ms more of clock is ample for the view to reach
        // (10, 20).
        animator.moveTo(view, 10f, 20f, 0, 100);
        idle(300);
        assertEquals(10f, view.getX(), 0.01f);
        assertEquals(20f, view.getY(), 0.01f);
    }
}
