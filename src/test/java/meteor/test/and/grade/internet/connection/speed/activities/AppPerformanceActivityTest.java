/*
 * Drives the per-app performance screen and the grading screen with Robolectric, always for the
 * entry at index 0. Each test calls freshStores, seeds a result, and calls later before reading
 * views that the screen fills after setup. The first two tests read the activity grid and the
 * intent the grade button starts. The third fills in a grade and points the report sender at a
 * local socket that never answers. It then checks the report row left in the measurement database,
 * and singletons are set or cleared by reflection so each test works against its own application.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import static meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragmentTest.freshStores;
import static meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragmentTest.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.tables.MeasurementDatabase;
import com.raltatia.datacollection.sending.BaseSender;
import com.raltatia.datacollection.sending.SendStatsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.fragments.PerformanceFragment;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.storage.StoredResults;

/** The screens of one chosen app (the first: Youtube): its performance, and grading it. */
@RunWith(RobolectricTestRunner.class)
public class AppPerformanceActivityTest {

    /**
     * Builds the launch intent with extra_item_nr 0, the index the second test matches to the
     * first entry of PerformanceConfig.getRankedEntries; the grading intent is expected to carry
     * the same value on.
     */
    private static Intent forFirstApp(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("extra_item_nr", 0);
    }

    @Test
    public void theScreenRatesTheAppPerActivityAndOpensItsGrading() throws Exception {
        freshStores();
        // One speed row with HTTP latency median 70, trimmed download 5000 and buffered upload
        // 2500 is the input the ratings asserted below come from.
        ContentValues values = new ContentValues();
        values.put("SP_HTTP_LAT_0_MEDIAN", 70);
        values.put("SP_DL_SPEED_TRIMMED", 5000);
        values.put("SP_UL_SPEED_TRIMMED_BUFF", 2500);
        SpeedDatabase.getInstance().getDatabase().insert("speed", null, values);
        // With the programme off the grading section is hidden, as the programme settings test
        // shows, so it is turned on here to make the grade button clickable.
        AppPreferences.getInstance().setMeteoricExperienceOn(true);

        AppPerformanceActivity screen = Robolectric.buildActivity(AppPerformanceActivity.class,
                forFirstApp(AppPerformanceActivity.class)).setup().get();
        later(100);

        assertEquals("Youtube", screen.getSupportActionBar().getTitle());
        assertEquals("OK", ((TextView) screen.findViewById(R.id.tvExpected_performance_value)).getText().toString());
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.glActivity_performance);
        // A TreeMap keyed by activity name keeps toString in alphabetical order, so the assertion
        // holds whatever order the grid lays the cards out in.
        Map<String, Object> ratings = new TreeMap<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            // The rating is read by reflection from the performance field of each card's
            // ctvPerformance view, so the check compares enum names.
            ratings.put(((TextView) card.findViewById(R.id.tvActivity_name)).getText().toString(),
                    ReflectionHelpers.getField(card.findViewById(R.id.ctvPerformance), "performance"));
        }
        // Worked: latency 70, download 5000 and upload 2500 give VERY_GOOD for uploading, OK for
        // HD and AWESOME for standard quality, with OK as the expected overall value.
        assertEquals("{Upload videos=VERY_GOOD, Watch videos in HD=OK, Watch videos in standard quality=AWESOME}",
                ratings.toString());

        screen.findViewById(R.id.btGradeExperience).performClick();
        // getNextStartedActivity returns the intent the click started; its class and extra_item_nr
        // 0 show that grading opens for the same app.
        Intent grading = shadowOf(screen).getNextStartedActivity();
        assertEquals(GradeAppExperienceActivity.class.getName(), grading.getComponent().getClassName());
        assertEquals(0, grading.getIntExtra("extra_item_nr", -1));
    }

    @Test
    public void withNoTestPassedTheLatestIsRatedAndARecreatedScreenKeepsItsTitle() throws Exception {
        freshStores();
        // Seeds one stored result; the fragment below then gets null as its first argument, the
        // case the test name calls no test passed, so the rating must come from the stored latest.
        StoredResults.insert(System.currentTimeMillis(), 51.5, -0.12, 1, 5000, 2500);
        ActivityController<AppPerformanceActivity> screen = Robolectric.buildActivity(AppPerformanceActivity.class,
                forFirstApp(AppPerformanceActivity.class)).setup();
        AppPerformance app = PerformanceConfig.getRankedEntries(screen.get()).get(0).getApp();
        // commitNow swaps the fragment in synchronously, so its grid exists before later and the
        // reads that follow.
        screen.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, PerformanceFragment.newInstance(null, app, 0)).commitNow();
        later(100);
        // Three cards are expected, one for each activity of the first app.
        assertEquals(3, ((ViewGroup) screen.get().findViewById(R.id.glActivity_performance)).getChildCount());
        screen.get().findViewById(R.id.btGradeExperience).performClick();
        assertEquals(GradeAppExperienceActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

        // recreate tears the activity down and rebuilds it from the same intent, so the title is
        // checked on the new instance.
        screen.recreate();
        later(100);
        assertEquals("Youtube", screen.get().getSupportActionBar().getTitle());
    }

    @Test
    public void aGradeIsSentOnlyOnceChosenAndStopsAtTheCredentialsGate() throws Exception {
        freshStores();
        // AppContext.context is pointed at this test's application, and nulling both database
        // singletons makes them open again for it rather than keep an instance from an earlier
        // test.
        AppContext.context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(MeasurementDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(SendStatsDatabase.class, "instance", null);
        GradeAppExperienceActivity screen = Robolectric.buildActivity(GradeAppExperienceActivity.class,
                forFirstApp(GradeAppExperienceActivity.class)).setup().get();
        View send = screen.findViewById(R.id.btSend);

        // A rating alone leaves Send disabled; it is enabled only after both spinners have a
        // choice and later has run.
        screen.findViewById(R.id.tbVeryGood).performClick();
        assertFalse(send.isEnabled());
        ((Spinner) screen.findViewById(R.id.spinnerActivities)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinnerTimeAgo)).setSelection(2);
        later(100);
        assertTrue(send.isEnabled());
        ((TextView) screen.findViewById(R.id.etCustomComment)).setText(" buffering ");

        // Port 0 takes any free port on the loopback address, with a backlog of 1;
        // try-with-resources closes the socket on every path.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The report URL preference now targets this socket, so any request the sender made
            // would arrive here.
            PreferenceManager.getInstance().putString("send_url_core_x_report", "http://127.0.0.1:" + server.getLocalPort() + "/");
            send.performClick();
            // The thanks text is shown right after the click, before any sending outcome is known.
            TextView thanks = (TextView) ((ViewGroup) screen.findViewById(R.id.layoutThanks)).getChildAt(0);
            assertTrue(thanks.isShown());
            assertEquals(screen.getString(R.string.grade_experience_thanks), thanks.getText().toString());
            SendStatsDatabase stats = SendStatsDatabase.getInstance();
            // Polls up to 100 times at 50 ms, about 5 s, until the sender records an attempt,
            // since the attempt is not finished when the click returns.
            for (int i = 0; i < 100 && stats.getLastAttemptTime(BaseSender.SendMode.STANDARD) == 0; i++) {
                Thread.sleep(50);
            }
            assertTrue(stats.getLastAttemptTime(BaseSender.SendMode.STANDARD) > 0);
            // An attempt time with a send time of 0 means the sender stopped before delivering.
            assertEquals(0, stats.getLastSendTime(BaseSender.SendMode.STANDARD));
            // accept waits 300 ms; its SocketTimeoutException is the passing path, while fail
            // throws an AssertionError that the catch does not take, so any connection fails the
            // test.
            server.setSoTimeout(300);
            server.accept();
            fail("a report went out without credentials");
        } catch (SocketTimeoutException expected) {
            // the gate held
        }
        // The report stays stored for a later attempt.
        Cursor report = MeasurementDatabase.getInstance().query("core_x_report");
        // moveToLast takes the newest row in the table, the one this send stored.
        assertTrue(report.moveToLast());
        assertEquals("com.google.android.youtube", column(report, "REPORT_PACKAGE"));
        // Activity spinner position 2 is stored as WATCH_VIDEO_HD and time-ago position 2 as
        // "600".
        assertEquals("WATCH_VIDEO_HD", column(report, "REPORT_ACTIVITY"));
        assertEquals("600", column(report, "REPORT_TIME_AGO"));
        assertEquals("VERY_GOOD", column(report, "REPORT_RATING"));
        assertEquals("buffering", column(report, "REPORT_COMMENT"));
        report.close();
    }

    /**
     * Reads the named column as a string from the cursor's current row, so the caller must have
     * moved the cursor onto a row first.
     */
    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }
}
