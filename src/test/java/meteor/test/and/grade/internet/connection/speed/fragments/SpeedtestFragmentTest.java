/*
 * Runs the main screen through a whole speed test against a local server, then checks everything
 * the run leaves behind: the stored row, the gauge figures, the ratings of the chosen apps, the
 * history and map tabs, and the launch of the performance screen. A second test leaves the screen
 * while the test is still running and checks that the progress poll is no longer posted. Both
 * tests first reset the singleton stores with freshStores. They then use later to move the shadow
 * clock forward and run what the main looper has due. tearDown closes any dialogs DialogManager
 * still holds, so no test inherits them.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import static meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragmentTest.markers;
import static meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltatia.datacollection.measurements.SpeedTestRunner;
import com.raltatia.datacollection.measurements.results.MeasurementCompletionListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.storage.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.storage.StoredResults;
import standin.StandInServer;
import standin.StandInSetup;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestFragmentTest {

    /** The stores are process singletons: each test starts them on its own fresh databases. */
    public static void freshStores() throws Exception {
        // StoredResults.reset closes SpeedDatabase's open database and clears its statics. Nulling
        // AppChoiceCache's two statics makes its next getInstance build the cache again from
        // nothing.
        StoredResults.reset();
        ReflectionHelpers.setStaticField(AppChoiceCache.class, "instance", null);
        ReflectionHelpers.setStaticField(AppChoiceCache.class, "database", null);
    }

    /** The main screen's tips stay in the DialogManager singleton: leave none for the next test. */
    @After
    public void tearDown() {
        DialogManager.getInstance().dismiss();
    }

    @Test
    public void startRunsATestShowsItsFiguresStoresItAndRatesTheChosenApps() throws Exception {
        // The stores are reset before the activity exists, so the single-row count checked later
        // can only be this run's row.
        freshStores();
        // A new speed record takes the stored location, which gives the map tab a coordinate for
        // this run's marker.
        StoredResults.storeLocation(48.2, 16.37);
        StandInServer server = new StandInServer().start();
        // The speed test is aimed at the local server's URL, so the run needs no outside network.
        StandInSetup.pointSpeedTestAt(RuntimeEnvironment.getApplication(), server.getUrl());
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Moves four seconds forward so that whatever the main screen posted with a delay at start
        // runs before the button is pressed.
        later(4000);

        activity.findViewById(R.id.btStartTest).performClick();
        // The UI thread runs up to the start of the run, then waits until the run has ended, so
        // that the clock moves on with real time while the transfers are timed; the progress it
        // was sent is shown after.
        Fragment tab = activity.getSupportFragmentManager().getFragments().get(0);
        // Runs main-looper tasks one at a time and stops as soon as the fragment has created its
        // runner, so the completion listener can be added while the run is still going.
        while (ReflectionHelpers.getField(tab, "speedTestRunner") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        SpeedTestRunner runner = ReflectionHelpers.getField(tab, "speedTestRunner");
        final boolean[] ended = new boolean[1];
        // The cast picks the MeasurementCompletionListener overload for the lambda. The
        // one-element array lets the lambda set a flag the test can read.
        runner.addListener((MeasurementCompletionListener) () -> ended[0] = true);
        // Waits up to 20 s of real time for the runner to report that it ended. If it never does,
        // the test fails here.
        assertTrue(StandInSetup.await(() -> ended[0], 20000));
        server.stop();
        final RecyclerView apps = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Each poll idles the main looper so that posted progress and result handling run. It
        // stops once the app list's adapter holds a result.
        assertTrue(StandInSetup.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ReflectionHelpers.getField(apps.getAdapter(), "result") != null;
        }, 5000));
        later(2000);

        // Exactly one row is expected, because freshStores emptied the table.
        assertEquals(1, SpeedDatabase.getInstance().getCount());
        SpeedTestResult result = SpeedDatabase.getInstance().getLatest();
        assertTrue(result.getDownloadSpeed() > 0 && result.getUploadSpeed() > 0);
        // The gauges end on the figures that were stored (in Mbit/s; upload is read live, a few
        // samples later than the stored figure).
        assertEquals(result.getDownloadSpeed() / 1000f, gauge(activity, R.id.circleDownload), 0.001f);
        // The tolerance is a tenth of the stored upload. For a stored 4000, the gauge may read
        // anywhere from 3.6 to 4.4.
        assertEquals(result.getUploadSpeed() / 1000f, gauge(activity, R.id.circleUpload), result.getUploadSpeed() / 10000f);
        // The first-use choice (Youtube, Facebook, WhatsApp) is rated against the result, shown and stored.
        View youtube = apps.findViewHolderForAdapterPosition(0).itemView;
        // Each row view carries its AppPerformance as its tag, and position 0 holds the first
        // default choice.
        AppPerformance app = (AppPerformance) youtube.getTag();
        assertEquals("Youtube", app.getName());
        View rating = youtube.findViewById(R.id.ctvPerformance);
        assertEquals(View.VISIBLE, rating.getVisibility());
        // The row must show exactly the rating that AppPerformance.getRating gives for the stored
        // result.
        assertEquals(app.getRating(result), ReflectionHelpers.getField(rating, "performance"));
        // The stored result keeps the app ratings as JSON text, so a chosen app that is not on
        // screen is found by its name key.
        assertTrue(result.getAppPerformance().contains("\"name\":\"WhatsApp\""));
        // The main screen hands the result to the history and map tabs.
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // tab and markers are MapAndStatsFragmentTest's helpers. Here they reach the fragment
        // behind a tab position and the markers its map manager holds.
        View history = ((Fragment) tab(activity, 2)).getView();
        RecyclerView list = (RecyclerView) history.findViewById(R.id.recyclerViewHistory);
        assertTrue(list.isShown() && !history.findViewById(R.id.tvNoResults).isShown());
        assertEquals(1, list.getAdapter().getItemCount());
        // The header starts with the row count. With one stored row it reads "1 results |".
        assertTrue(((TextView) history.findViewById(R.id.tvHistoryListHeader)).getText().toString().startsWith("1 results |"));
        // The map marker's tag is the stored result, so its row id must match the database's
        // latest row.
        assertEquals(result.getRowId(), ((SpeedTestResult) markers(tab(activity, 1), "mapManager").get(0).getTag()).getRowId());

        // The rated app opens its performance screen.
        youtube.findViewById(R.id.background).performClick();
        // Robolectric records the intent instead of starting the activity. extra_item_nr carries
        // the clicked row's position, here 0.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPerformanceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("extra_item_nr", -1));
    }

    @Test
    public void leavingDuringATestStopsPollingItsProgress() throws Exception {
        freshStores();
        StandInServer server = new StandInServer().start();
        StandInSetup.pointSpeedTestAt(RuntimeEnvironment.getApplication(), server.getUrl());
        // buildActivity keeps the controller, unlike setupActivity, so the screen can later be
        // paused, stopped and destroyed mid-run.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        later(4000);
        screen.get().findViewById(R.id.btStartTest).performClick();
        Fragment tab = screen.get().getSupportFragmentManager().getFragments().get(0);
        Handler handler = ReflectionHelpers.getField(tab, "handler");
        Runnable poll = ReflectionHelpers.getField(tab, "pollRunnable");
        // the download starts the polling
        assertTrue(StandInSetup.await(() -> {
            shadowOf(Looper.getMainLooper()).runOneTask();
            return handler.hasCallbacks(poll);
        }, 20000));
        SpeedTestRunner runner = ReflectionHelpers.getField(tab, "speedTestRunner");
        final boolean[] ended = new boolean[1];
        runner.addListener((MeasurementCompletionListener) () -> ended[0] = true);

        // The screen is torn down while the transfers are still running. The test then waits for
        // the runner to finish on its own.
        screen.pause().stop().destroy();
        assertTrue(StandInSetup.await(() -> ended[0], 20000));
        server.stop();
        // Running everything due two seconds on would leave a self-reposting poll still queued, so
        // the final assertion would catch it.
        later(2000);
        assertFalse(handler.hasCallbacks(poll));
    }

    /** Moves the clock on and runs what the UI thread has due then (frame by frame would be slow). */
    public static void later(long ms) {
        // ShadowSystemClock moves virtual time, and idle then runs every main-looper task whose
        // time has come.
        ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float gauge(MainActivity activity, int id) {
        Circle circle = (Circle) activity.findViewById(id);
        // Reads the Circle's private value field, which is the figure the gauge currently shows.
        return (Float) ReflectionHelpers.getField(circle, "value");
    }
}
