package meteor.test.and.grade.internet.connection.speed.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.fragments.PerformanceFragment;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;

@RunWith(RobolectricTestRunner.class)
public class SettingsMeteoricExperienceActivityTest {

    /** Stands in for the app performance screen, which hosts the fragment. */
    public static class PerformanceHost extends AppCompatActivity implements FragmentListener {
        @Override public void onFragmentChanged(Fragment fragment) {
        }
    }

    private static int gradingVisibility() {
        PerformanceFragment fragment = PerformanceFragment.newInstance(new SpeedTestResult(),
                PerformanceConfig.getApps(RuntimeEnvironment.getApplication()).get(0), 0);
        PerformanceHost host = Robolectric.buildActivity(PerformanceHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.layoutGradeExperience).getVisibility();
    }

    @Test
    public void joiningTheProgrammeShowsTheGradingSectionAndLeavingHidesIt() {
        Activity settings = Robolectric.buildActivity(SettingsMeteoricExperienceActivity.class).setup().get();
        assertEquals(View.GONE, gradingVisibility());

        settings.findViewById(R.id.tvRateExperienceTitle).performClick();
        assertTrue(AppPreferences.getInstance().isMeteoricExperienceOn());
        assertEquals(View.VISIBLE, gradingVisibility());

        settings.findViewById(R.id.swMeteoricExperience).performClick();
        assertEquals(View.GONE, gradingVisibility());
    }
}
