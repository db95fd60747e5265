/*
 * Checks SpeedColors against the theme itself: after load(context), the colour given for each
 * rating must equal the attribute resolved from that same context, first with AppTheme and then
 * with the red colour-blind theme. RATINGS and ATTRS are paired by index, so AWESOME goes with
 * speed_awesome and so on. The plain Application in @Config keeps the app's own Application out of
 * the test.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;

/** Each rating gets its colour from the theme that was loaded, normal or red colour-blind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeedColorsTest {

    private static final PerformanceRating[] RATINGS = {
            PerformanceRating.AWESOME, PerformanceRating.VERY_GOOD, PerformanceRating.OK, PerformanceRating.POOR};
    private static final int[] ATTRS = {
            R.attr.speed_awesome, R.attr.speed_very_good, R.attr.speed_ok, R.attr.speed_poor};

    private static int themeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a colour resource is followed to the end, so
        // value.data holds the colour itself rather than a resource id.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void picksTheThemeColourForEachRating() {
        Context normal = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Context redBlind = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_ColorBlind_Red);
        // Keeps the first theme's results to compare with after the reload.
        int[] normalColors = new int[RATINGS.length];

        SpeedColors.INSTANCE.load(normal);
        for (int i = 0; i < RATINGS.length; i++) {
            normalColors[i] = SpeedColors.INSTANCE.colorFor(RATINGS[i]);
            assertEquals(themeColor(normal, ATTRS[i]), normalColors[i]);
        }
        // A null rating falls back to the poor colour.
        assertEquals(SpeedColors.INSTANCE.getPoorColor(), SpeedColors.INSTANCE.colorFor(null));

        // Loading a second theme must replace every colour: each must match the red colour-blind
        // theme and differ from the normal one, so a load that kept the old values fails here.
        SpeedColors.INSTANCE.load(redBlind);
        for (int i = 0; i < RATINGS.length; i++) {
            assertEquals(themeColor(redBlind, ATTRS[i]), SpeedColors.INSTANCE.colorFor(RATINGS[i]));
            assertNotEquals(normalColors[i], SpeedColors.INSTANCE.colorFor(RATINGS[i]));
        }
    }
}
