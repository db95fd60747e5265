/*
 * Starts the main activity through the shared start helper and checks its tab pager and navigation
 * menu. The first test walks the three tabs in order. It idles the main looper after each
 * selection, then checks the tab's title, the pager position and that the fragment is resumed and
 * visible. The second fires the two settings entries of the menu and reads which activity each one
 * started. The After hook closes dialogs held by the DialogManager singleton so they do not carry
 * into the next test.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import static meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragmentTest.start;
import static meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The mascot's dialogs outlive a test in the same JVM. */
    @After
    public void closeTips() {
        DialogManager.getInstance().dismiss();
    }

    @Test
    public void theLauncherShowsThreeTabsAndEachTabItsFragment() {
        MainActivity activity = start().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);

        assertEquals(3, tabs.getTabCount());
        Class[] expected = {SpeedtestFragment.class, MapAndStatsFragment.class, HistoryFragment.class};
        String[] titles = {"Speed test", "Map", "History"};
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            // Idles the main looper before reading, so anything the selection queued on the main
            // thread has run and the pager and fragment state are current.
            ShadowLooper.idleMainLooper();
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(i, pager.getCurrentItem());
            // tab(activity, i) yields the fragment at position i; it must be resumed with its view
            // shown, not merely created.
            Fragment fragment = (Fragment) tab(activity, i);
            assertTrue(expected[i].isInstance(fragment));
            // Both conditions are needed: a fragment can be resumed while its view is off screen.
            assertTrue(fragment.isResumed() && fragment.getView().isShown());
        }
    }

    @Test
    public void theMenuOpensBothSettingsScreens() {
        MainActivity activity = start().get();
        NavigationView menu = (NavigationView) activity.findViewById(R.id.navigationView);

        // performIdentifierAction runs the menu's selection handling as a tap would; each
        // getNextStartedActivity call takes the oldest started intent, so the second check sees
        // the second screen.
        menu.getMenu().performIdentifierAction(R.id.action_settings_general, 0);
        assertEquals(SettingsGeneralActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.getMenu().performIdentifierAction(R.id.action_settings_meteoric_experience, 0);
        assertEquals(SettingsMeteoricExperienceActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
