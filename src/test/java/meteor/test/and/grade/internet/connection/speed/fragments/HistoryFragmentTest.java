/*
 * Tests HistoryFragment, the tab at position 2 of MainActivity, against rows written through
 * StoredResults. It covers the period filter and header counts, the list after its view is
 * recreated, swipe-to-delete reaching the database and the map tab, and tapping a row to open
 * TestDetailsActivity. The activity, tab and map-marker helpers come from MapAndStatsFragmentTest,
 * and touch comes from CustomViewsTest. The database is reset before and after each test.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import static meteor.test.and.grade.internet.connection.speed.customviews.CustomViewsTest.touch;
import static meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragmentTest.markers;
import static meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragmentTest.start;
import static meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.activities.TestDetailsActivity;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.storage.StoredResults;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;

    /** Also after, so that the tests that follow don't see these rows. */
    @Before
    @After
    public void freshDatabase() throws Exception {
        StoredResults.reset();
    }

    @Test
    public void eachPeriodListsItsResultsAndCountsThemInTheHeader() {
        long now = System.currentTimeMillis();
        // Rows aged 60, 20, 3 and 0 days. Each row records 1.5 MB down and 0.6 MB up through
        // sizes().
        for (long age : new long[]{60 * DAY, 20 * DAY, 3 * DAY, 0}) {
            StoredResults.sizes(StoredResults.insert(now - age, 51.5, -0.12, 1, 1000, 500), 1500000, 600000);
        }
        View root = ((HistoryFragment) tab(start().get(), 2)).getView();
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerViewHistory);
        TextView header = (TextView) root.findViewById(R.id.tvHistoryListHeader);
        View slider = root.findViewById(R.id.timeSlider);

        // a month by default, then day, week and three months on the slider
        int[] counts = {3, 1, 2, 4};
        // -1 means no tap, so the default period is checked first.
        int[] stops = {-1, 0, 1, 3};
        for (int i = 0; i < counts.length; i++) {
            if (stops[i] >= 0) {
                // Centre of stop k on a slider split into four equal parts. For a 400 px slider,
                // stop 3 gives 400 × 7 / 8 = 350.
                float x = slider.getWidth() * (2 * stops[i] + 1) / 8f;
                touch(slider, MotionEvent.ACTION_DOWN, x, 10);
                touch(slider, MotionEvent.ACTION_UP, x, 10);
            }
            assertEquals(counts[i], list.getAdapter().getItemCount());
            // Only the part of the header before " |" holds the count.
            assertEquals(counts[i] + " results", header.getText().toString().split(" \\|")[0]);
        }
        // the bytes each test moved, 2.1 MB apiece
        assertEquals("4 results | 8 MB of data used", header.getText().toString());
    }

    @Test
    public void aRecreatedViewListsTheResultsAgain() {
        StoredResults.insert(System.currentTimeMillis(), 51.5, -0.12, 1, 1000, 500);
        MainActivity activity = start().get();
        HistoryFragment history = (HistoryFragment) tab(activity, 2);
        // Detaching and re-attaching destroys and recreates the fragment's view. Idling the looper
        // afterwards lets the new list bind and lay out its row.
        activity.getSupportFragmentManager().beginTransaction().detach(history).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(history).commitNow();
        ShadowLooper.idleMainLooper();

        // Child count counts rows actually laid out, not just adapter items, so it shows that the
        // new view was filled.
        assertEquals(1, ((RecyclerView) history.getView().findViewById(R.id.recyclerViewHistory)).getChildCount());
    }

    @Test
    public void aSwipedResultLeavesTheListTheDatabaseAndTheMap() throws Exception {
        long now = System.currentTimeMillis();
        // The kept row is a second older, so the swiped row is the newest and sits at the top of
        // the list.
        int kept = StoredResults.insert(now - 1000, 51.5, -0.12, 1, 1000, 500);
        int swiped = StoredResults.insert(now, 48.85, 2.35, 1, 2000, 500);
        MainActivity activity = start().get();
        HistoryFragment history = (HistoryFragment) tab(activity, 2);
        MapAndStatsFragment map = (MapAndStatsFragment) tab(activity, 1);
        RecyclerView list = (RecyclerView) history.getView().findViewById(R.id.recyclerViewHistory);
        assertEquals(2, markers(map, "mapManager").size());

        // the newest row is on top; drag it towards the start until it leaves
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag starts at 90% of the width and ends at the left edge in ten even moves, then
        // releases at x 0.
        float x = list.getWidth() * 0.9f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x * (10 - step) / 10f, y);
        }
        touch(list, MotionEvent.ACTION_UP, 0, y);
        // Two seconds of clock let the swipe finish and the removal reach the database and the map
        // tab.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(SpeedDatabase.getInstance().getById(swiped));
        assertEquals(1, markers(map, "mapManager").size());
        // The marker left on the map belongs to the kept row, so the swipe removed the right row.
        assertEquals(kept, ((SpeedTestResult) markers(map, "mapManager").get(0).getTag()).getRowId());
        assertEquals("1", ((TextView) map.getView().findViewById(R.id.tvTopStatsTestsValue)).getText().toString());
    }

    @Test
    public void aTappedResultOpensItsDetailsWithItsFigures() throws Exception {
        // Inserted with 0 in the type position; the details screen below is expected to name it
        // "Mobile".
        int id = StoredResults.insert(System.currentTimeMillis(), 51.5, -0.12, 0, 8000, 2000);
        // 12,345,678 and 3,000,000 bytes, expected as "12.35 MB" and "3.00 MB": decimal megabytes
        // to two places.
        StoredResults.sizes(id, 12345678, 3000000);
        MainActivity activity = start().get();
        RecyclerView list = (RecyclerView) ((HistoryFragment) tab(activity, 2)).getView()
                .findViewById(R.id.recyclerViewHistory);

        list.getChildAt(0).findViewById(R.id.layoutHistoryRowHeader).performClick();

        // Robolectric records the started intent instead of launching it, so the details activity
        // is then built by hand from that same intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("SPEEDTEST_ID", -1));
        TestDetailsActivity details = Robolectric.buildActivity(TestDetailsActivity.class, opened).setup().get();
        // data used is the bytes moved, not the speed
        String[] expected = {"Mobile", "12.35 MB", "3.00 MB", "51.5", "-0.12"};
        int[] views = {R.id.tvName, R.id.tvDownloadDataUsed, R.id.tvUploadDataUsed, R.id.tvLatitude, R.id.tvLongitude};
        for (int i = 0; i < views.length; i++) {
            assertEquals(expected[i], ((TextView) details.findViewById(views[i])).getText().toString());
        }
        // The details screen keeps its map manager in a field named mapController, and it shows
        // exactly one marker.
        assertEquals(1, markers(details, "mapController").size());
    }
}
