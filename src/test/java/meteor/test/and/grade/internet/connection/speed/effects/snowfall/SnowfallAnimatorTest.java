package meteor.test.and.grade.internet.connection.speed.effects.snowfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SnowfallAnimatorTest {

    @Test
    public void flakesFallFrameToFrameUntilStopped() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        SnowfallAnimator snowfall = new SnowfallAnimator(container, 5, true);

        System.out.println("t0 " + android.os.SystemClock.uptimeMillis());
        ShadowLooper.idleMainLooper();
        System.out.println("t1 " + android.os.SystemClock.uptimeMillis());
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("t2 " + android.os.SystemClock.uptimeMillis() + " " + ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
        System.out.println("scale " + android.animation.ValueAnimator.getDurationScale() + " t " + android.os.SystemClock.uptimeMillis());
        snowfall.start();
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("Y at 1s " + container.getChildAt(0).getY() + " t " + android.os.SystemClock.uptimeMillis());
        snowfall.start();
        assertEquals(5, container.getChildCount());

        // Every flake has started falling once the longest start delay (5099 ms) is over.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        float[] before = new float[5];
        for (int i = 0; i < 5; i++) {
            before[i] = container.getChildAt(i).getY();
            System.out.println("Y " + i + " " + before[i] + " x " + container.getChildAt(i).getX());
        }
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < 5; i++) {
            System.out.println("Y2 " + i + " " + container.getChildAt(i).getY());
        }
        for (int i = 0; i < 5; i++) {
            assertTrue("flake " + i + " fell", container.getChildAt(i).getY() > before[i]);
        }

        snowfall.stop();
        assertEquals(0, container.getChildCount());
    }
}
