package meteor.test.and.grade.internet.connection.speed.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.raltatia.datacollection.measurements.checks.LocationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.adapters.HistoryListAdapter;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import standin.StandInServer;
import standin.StandInSetup;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The mascot's dialogs outlive a test in the same JVM. */
    @After
    public void closeTips() {
        DialogManager.getInstance().dismiss();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment tab(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private static RecyclerView historyList(MainActivity activity) {
        return (RecyclerView) tab(activity, 2).getView().findViewById(R.id.recyclerViewHistory);
    }

    /** The map tab's markers by result id. */
    private static Map<Integer, ?> markers(MainActivity activity) {
        Object mapManager = ReflectionHelpers.getField(tab(activity, 1), "mapManager");
        return ReflectionHelpers.getField(mapManager, "markers");
    }

    private static void storeLocation() {
        Location fix = new Location("gps");
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setTime(System.currentTimeMillis());
        LocationHelper location = new LocationHelper();
        location.setLocation(fix, System.currentTimeMillis());
        location.saveToPreferences();
    }

    private static int storeResult() {
        ContentValues values = new ContentValues();
        values.put("TIME", System.currentTimeMillis());
        values.put("LATITUDE", 48.2);
        values.put("LONGITUDE", 16.37);
        return (int) SpeedDatabase.getInstance().getDatabase().insert("speed", null, values);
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
            assertTrue(expected[i].isInstance(tab(activity, i)));
            assertTrue(tab(activity, i).isResumed() && tab(activity, i).getView().isShown());
        }
    }

    @Test
    public void aTestRunOnTheSpeedTabAppearsInTheHistoryAndOnTheMap() throws Exception {
        StandInServer server = new StandInServer().start();
        StandInSetup.pointSpeedTestAt(RuntimeEnvironment.getApplication(), server.getUrl());
        storeLocation();
        final MainActivity activity = start();
        // The database outlives a test in the same JVM.
        final int before = historyList(activity).getAdapter().getItemCount();

        tab(activity, 0).getView().findViewById(R.id.btStartTest).performClick();
        boolean done = StandInSetup.await(() -> {
            ShadowLooper.idleMainLooper();
            return historyList(activity).getAdapter().getItemCount() == before + 1;
        }, 60000);
        server.stop();

        assertTrue(done);
        assertTrue(markers(activity).containsKey((int) SpeedDatabase.getInstance().getMaxId()));
    }

    @Test
    public void aResultDeletedFromTheHistoryLeavesTheMap() {
        int id = storeResult();
        MainActivity activity = start();
        assertTrue(markers(activity).containsKey(id));

        ((HistoryListAdapter) historyList(activity).getAdapter()).onItemDismiss(0);

        assertFalse(markers(activity).containsKey(id));
    }

    @Test
    public void aTapOnAHistoryRowOpensItsDetails() {
        int id = storeResult();
        MainActivity activity = start();
        RecyclerView list = historyList(activity);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        list.getChildAt(0).findViewById(R.id.layoutHistoryRowHeader).performClick();

        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TestDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getIntExtra("SPEEDTEST_ID", -1));
    }

    @Test
    public void theMenuOpensBothSettingsScreens() {
        MainActivity activity = start();
        NavigationView menu = (NavigationView) activity.findViewById(R.id.navigationView);

        menu.getMenu().performIdentifierAction(R.id.action_settings_general, 0);
        assertEquals(SettingsGeneralActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.getMenu().performIdentifierAction(R.id.action_settings_meteoric_experience, 0);
        assertEquals(SettingsMeteoricExperienceActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
