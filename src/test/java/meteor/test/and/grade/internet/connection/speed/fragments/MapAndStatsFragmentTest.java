/*
 * Tests MapAndStatsFragment, the tab at position 1 of MainActivity. It checks the stats counts and
 * percentages, and that the best, worst and all filters set which markers show. It also checks
 * that the chosen filter survives into a new activity. The permission and GPS cards follow the
 * device state on resume, and the location button centres the camera on the last stored location.
 * The static helpers here start MainActivity, fetch a tab's fragment and read map markers by
 * reflection; other test classes import them.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.storage.StoredResults;

@RunWith(RobolectricTestRunner.class)
public class MapAndStatsFragmentTest {

    /** Also after, so that the tests that follow don't see these rows. */
    @Before
    @After
    public void freshDatabase() throws Exception {
        StoredResults.reset();
    }

    public static ActivityController<MainActivity> start() {
        // setup takes the activity through create, start and resume. Idling the looper afterwards
        // runs work posted during that, so the tabs hold their data before the test looks at them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static Object tab(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Asks the pager's adapter for the item at this position; the tests expect the fragment
        // already in use on that tab.
        return pager.getAdapter().instantiateItem(pager, position);
    }

    /** The map of the GoogleMapManager that the owner keeps under managerField. */
    static GoogleMap map(Object owner, String managerField) {
        // Reads two fields by reflection: the manager stored under managerField in the owner, then
        // its field named map. Renaming either field breaks these tests at run time, not at
        // compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(owner, managerField), "map");
    }

    /** The markers on that map. */
    public static List<Marker> markers(Object owner, String managerField) {
        // The markers list is read by reflection from the map object's field named markers.
        return ReflectionHelpers.getField(map(owner, managerField), "markers");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void eachFilterShowsItsMarkersAndTheStatsMatchTheRows() throws Exception {
        long now = System.currentTimeMillis();
        // Arguments in order: time, latitude, longitude, type, then two figures. The row with 9000
        // is expected as the best and the row with 500 as the worst.
        StoredResults.insert(now, 51.500, -0.120, 1, 4000, 1000);
        int best = StoredResults.insert(now, 51.505, -0.121, 0, 9000, 3000);
        int worst = StoredResults.insert(now, 48.85, 2.35, 1, 500, 100);
        MainActivity activity = start().get();
        MapAndStatsFragment map = (MapAndStatsFragment) tab(activity, 1);
        View root = map.getView();

        assertEquals("3", text(root, R.id.tvTopStatsTestsValue));
        // the first two lie within the same 1/50 degree square
        assertEquals("2", text(root, R.id.tvTopStatsPlacesValue));
        // One of the three rows has type 0 and two have type 1, so the cell and Wi-Fi shares are
        // 1/3 and 2/3, shown rounded as 33% and 67%.
        assertEquals("33%", text(root, R.id.tvTopStatsPercenteCellValue));
        assertEquals("67%", text(root, R.id.tvTopStatsPercenteWifiValue));
        assertEquals(3, markers(map, "mapManager").size());

        root.findViewById(R.id.tvBestResult).performClick();
        List<Marker> shown = markers(map, "mapManager");
        assertEquals(1, shown.size());
        assertEquals(best, ((SpeedTestResult) shown.get(0).getTag()).getRowId());

        root.findViewById(R.id.tvWorstResult).performClick();
        // The filter is stored in AppPreferences, which is why a freshly started activity below
        // shows it too.
        assertEquals(AppPreferences.MapFilter.WORST, AppPreferences.getInstance().getMapFilter());
        // the filter is kept: a new activity shows the worst result alone
        MainActivity again = start().get();
        shown = markers(tab(again, 1), "mapManager");
        assertEquals(1, shown.size());
        assertEquals(worst, ((SpeedTestResult) shown.get(0).getTag()).getRowId());

        ((MapAndStatsFragment) tab(again, 1)).getView().findViewById(R.id.tvAllResults).performClick();
        assertEquals(3, markers(tab(again, 1), "mapManager").size());
    }

    @Test
    public void theCardsFollowPermissionAndGpsAndTheButtonCentresOnTheLastLocation() throws Exception {
        ActivityController<MainActivity> controller = start();
        MapAndStatsFragment map = (MapAndStatsFragment) tab(controller.get(), 1);
        View root = map.getView();
        // With no location permission granted yet, the no-permission card is shown.
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutNoPermission).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // Pausing and resuming makes the fragment re-check permission and location mode.
        // Afterwards the permission card is hidden and layoutGpsSwitchedOn is shown, since
        // location mode is off.
        controller.pause().resume();
        assertEquals(View.GONE, root.findViewById(R.id.layoutNoPermission).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutGpsSwitchedOn).getVisibility());

        // The button centres the camera exactly on the stored location, so the comparisons use a
        // tolerance of 0, and the zoom is 12.
        StoredResults.storeLocation(45.46, 9.19);
        root.findViewById(R.id.fabLocation).performClick();
        CameraPosition camera = map(map, "mapManager").getCameraPosition();
        assertEquals(45.46, camera.target.latitude, 0);
        assertEquals(9.19, camera.target.longitude, 0);
        assertEquals(12f, camera.zoom, 0f);
    }
}
