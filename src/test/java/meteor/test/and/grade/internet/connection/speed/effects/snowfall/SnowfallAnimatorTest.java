/*
 * Checks that SnowfallAnimator adds one child view per flake to a container, and that a second
 * start adds none. Once every start delay has passed, each flake falls on every frame, and stop
 * removes them all. The Choreographer is paused with a 16 ms frame delay. runFrames then advances
 * the clock in matching 16 ms steps, so each step delivers exactly one frame.
 */
package meteor.test.and.grade.internet.connection.speed.effects.snowfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SnowfallAnimatorTest {

    /** Runs one frame every 16 ms for the given time. */
    private static void runFrames(long millis) {
        // 5200 runs 325 steps, exactly 5200 ms; 16 runs one step, one frame. Lengths that are not
        // multiples of 16 round up.
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void flakesFallFrameToFrameUntilStopped() {
        ShadowChoreographer.setPaused(true);
        // Matching the frame delay to the step size means each idle step delivers one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        SnowfallAnimator snowfall = new SnowfallAnimator(container, 5, true);

        snowfall.start();
        // A second start leaves the flake count at 5.
        snowfall.start();
        assertEquals(5, container.getChildCount());

        // Every flake has started falling once the longest start delay (5099 ms) is over.
        runFrames(5200);
        // Over three single frames in a row, every flake's y must strictly increase. A flake that
        // stalled or went back up would fail here.
        for (int frame = 0; frame < 3; frame++) {
            float[] before = new float[5];
            for (int i = 0; i < 5; i++) {
                before[i] = container.getChildAt(i).getY();
            }
            runFrames(16);
            for (int i = 0; i < 5; i++) {
                assertTrue("flake " + i + " fell", container.getChildAt(i).getY() > before[i]);
            }
        }

        snowfall.stop();
        // stop removes every flake view from the container.
        assertEquals(0, container.getChildCount());
    }
}
