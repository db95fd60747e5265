package meteor.test.and.grade.internet.connection.speed.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.SettingsGeneralActivity;

/** The Application sets the tracker up; an event a screen reports reaches it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void aReportedEventReachesTheTrackerWithCategoryActionAndLabel() {
        Activity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();

        settings.findViewById(R.id.btChangePhoneStatePermission).performClick();

        List<Map<String, String>> hits = ReflectionHelpers.<Tracker>getField(AnalyticsTracker.INSTANCE, "tracker").getSentHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("event", hit.get("&t"));
        assertEquals("SettingsGeneralActivity", hit.get("&ec"));
        assertEquals("Read Phone permission", hit.get("&ea"));
        assertEquals("Allow permission", hit.get("&el"));
    }
}
