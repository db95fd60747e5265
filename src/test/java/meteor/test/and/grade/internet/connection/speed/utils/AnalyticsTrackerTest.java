/*
 * Robolectric tests that open the app's real activities and then read back the hits collected by
 * the tracker inside the AnalyticsTracker singleton. hits() is the only link between the two: it
 * returns the tracker's own list in send order, and the tests only read it. One test checks the
 * newest hit after a click; the other keeps the screen views, in order, across two screens.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import static meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragmentTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.activities.SettingsGeneralActivity;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;

/** The Application sets the tracker up; each screen that opens and each event a screen reports reach it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /** The main screen's tips stay in the DialogManager singleton: leave none for the next test. */
    @After
    public void closeTips() {
        DialogManager.getInstance().dismiss();
    }

    private static List<Map<String, String>> hits() {
        // The field is private, hence ReflectionHelpers; this Tracker keeps every hit it is sent
        // rather than uploading it.
        return ReflectionHelpers.<Tracker>getField(AnalyticsTracker.INSTANCE, "tracker").getSentHits();
    }

    @Test
    public void aReportedEventReachesTheTrackerWithCategoryActionAndLabel() {
        Activity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();

        // This click is what reports the event checked below.
        settings.findViewById(R.id.btChangePhoneStatePermission).performClick();

        // Only the newest hit is read, so the screen view sent when the activity opened does not
        // matter.
        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals("event", hit.get("&t"));
        assertEquals("SettingsGeneralActivity", hit.get("&ec"));
        assertEquals("Read Phone permission", hit.get("&ea"));
        assertEquals("Allow permission", hit.get("&el"));
    }

    @Test
    public void theMainScreenAndThenTheGeneralSettingsAreSentAsScreenViews() {
        MainActivity main = start().get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu()
                .performIdentifierAction(R.id.action_settings_general, 0);
        // Robolectric only records the started intent; building the activity from it is what opens
        // the settings screen and sends its screen view.
        Robolectric.buildActivity(SettingsGeneralActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        List<String> screens = new ArrayList<>();
        for (Map<String, String> hit : hits()) {
            if ("screenview".equals(hit.get("&t"))) {
                screens.add(hit.get("&cd"));
            }
        }
        // Order and count are both checked: a missing, extra or swapped screen view fails.
        assertEquals(Arrays.asList("MainActivity", "SettingsGeneralActivity"), screens);
    }
}
