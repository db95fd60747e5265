/*
 * Inflates each listed layout under the app theme inside a real activity, and fails on the first
 * one whose views or attributes cannot be built. A layout missing from the array is not checked.
 */
package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every layout inflates under the app theme, custom views included. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {

    @Test
    public void allLayoutsInflate() {
        // An activity, because activity_test_details holds a <fragment> (the map)
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the inflater is taken, so the layouts' theme attributes resolve
        // against AppTheme.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        int[] layouts = {
                R.layout.activity_app_chooser, R.layout.activity_app_chooser_single_app,
                R.layout.activity_settings_general, R.layout.activity_settings_meteoric_experience,
                R.layout.activity_test_details, R.layout.history_app_performance,
                R.layout.fragment_speedtest, R.layout.fragement_speedtest_app_row,
                R.layout.fragment_app_experience, R.layout.spinner_item,
                R.layout.fragment_app_performance, R.layout.app_performance_single_activity,
                R.layout.fragment_history, R.layout.history_row_header,
                R.layout.fragment_map, R.layout.marker_normal
        };
        for (int layout : layouts) {
            // A FrameLayout parent with attachToRoot false lets the root's layout parameters be
            // built without adding the view anywhere. A fresh parent for each layout keeps the
            // inflations apart.
            assertNotNull(inflater.inflate(layout, new FrameLayout(activity), false));
        }
    }
}
