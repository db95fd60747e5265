/*
 * Checks that the experience programme setting controls whether the app performance screen shows
 * its grading section. gradingVisibility builds a new performance screen for entry 0 on each call,
 * so it reflects the preference as saved at that moment. The test turns the programme on through
 * its title row, checks the stored flag, then turns it off through its switch.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsMeteoricExperienceActivityTest {

    /** The grading section of the first chosen app's performance screen. */
    private static int gradingVisibility() {
        // Index 0 in extra_item_nr picks the first app, the same entry the performance screen
        // tests use.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPerformanceActivity.class)
                .putExtra("extra_item_nr", 0);
        Activity performance = Robolectric.buildActivity(AppPerformanceActivity.class, intent).setup().get();
        return performance.findViewById(R.id.layoutGradeExperience).getVisibility();
    }

    @Test
    public void joiningTheProgrammeShowsTheGradingSectionAndLeavingHidesIt() {
        Activity settings = Robolectric.buildActivity(SettingsMeteoricExperienceActivity.class).setup().get();
        assertEquals(View.GONE, gradingVisibility());

        // Clicking the title row toggles the programme just as the switch does.
        settings.findViewById(R.id.tvRateExperienceTitle).performClick();
        assertTrue(AppPreferences.getInstance().isMeteoricExperienceOn());
        assertEquals(View.VISIBLE, gradingVisibility());

        settings.findViewById(R.id.swMeteoricExperience).performClick();
        assertEquals(View.GONE, gradingVisibility());
    }
}
