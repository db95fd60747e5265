package meteor.test.and.grade.internet.connection.speed.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theLauncherShowsThreeTabsAndEachTabItsFragment() {
        MainActivity activity = start();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);

        assertEquals(3, tabs.getTabCount());
        Class[] expected = {SpeedtestFragment.class, MapAndStatsFragment.class, HistoryFragment.class};
        String[] titles = {"Speed test", "Map", "History"};
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            ShadowLooper.idleMainLooper();
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(i, pager.getCurrentItem());
            Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertTrue(expected[i].isInstance(shown));
            assertTrue(shown.isResumed() && shown.getView().isShown());
        }
    }
}
