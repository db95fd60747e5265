/*
 * Runs the speed test against a local server started for each test and checks the record it
 * leaves, for a foreground run started as from a screen, a background run driven through
 * RunMeasurementRunnable, and a run whose server is down. setUp starts the server, clears the
 * database singleton and points the speed test at the server's URL before any runner exists, and
 * tearDown stops the server. runManualTest gathers the distinct states from the result callback
 * into states and waits on the completion listener, and the tests then compare that state sequence
 * and named record columns.
 */
package com.raltatia.datacollection.measurements;

import static com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState.DL_PREPARING;
import static com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState.DL_RUNNING;
import static com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState.DL_STARTED;
import static com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState.JUST_COMPLETED;
import static com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState.NOT_STARTED;
import static com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState.UL_PREPARING;
import static com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState.UL_RUNNING;
import static com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState.UL_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.raltatia.datacollection.execution.RunMeasurementRunnable;
import com.raltatia.datacollection.measurements.results.MeasurementCompletionListener;
import com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState;
import com.raltatia.datacollection.measurements.tables.MeasurementDatabase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInSetup;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeedTestRunnerTest {

    private StandInServer server;
    /**
     * A list that can be appended from the result callback and read by the test thread without
     * extra locking; it starts empty for each test because JUnit builds a new instance per test.
     */
    private final List<TestState> states = new CopyOnWriteArrayList<TestState>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        // Clears the static database instance by reflection so that no database held from an
        // earlier test is reused by this one.
        ReflectionHelpers.setStaticField(MeasurementDatabase.class, "instance", null);
        // The URL must be set before the runner is attached, since runManualTest and the
        // background test build their runners only after this.
        StandInSetup.pointSpeedTestAt(RuntimeEnvironment.getApplication(), server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs a manual test as the app does, recording each new state, and returns its record.
     */
    private ContentValues runManualTest() throws Exception {
        MeasurementContext context = new MeasurementContext("manual", MeasurementType.Type.SPEED, null, true);
        // The callback may fire many times while in one state, for example once per progress
        // update while downloading.
        context.setResultCallback((stats, state) -> {
            // Only a change of state is kept, so DL_RUNNING, DL_RUNNING, UL_PREPARING is recorded
            // as DL_RUNNING, UL_PREPARING.
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
        });
        final SpeedTestRunner runner = new SpeedTestRunner();
        // A one-element array because a lambda may only capture effectively final locals; the
        // listener sets it and await polls it.
        final boolean[] complete = new boolean[1];
        runner.addListener((MeasurementCompletionListener) () -> complete[0] = true);

        runner.attach(context);

        // Fails the test if completion does not arrive within 15000 ms rather than hanging.
        assertTrue(StandInSetup.await(() -> complete[0], 15000));
        return runner.getRecord().toContentValues(new ContentValues());
    }

    @Test
    public void manualTestMeasuresLatencyDownloadAndUploadAgainstTheServer() throws Exception {
        ContentValues record = runManualTest();

        assertEquals(Arrays.asList(NOT_STARTED, DL_PREPARING, DL_STARTED, DL_RUNNING,
                UL_PREPARING, UL_STARTED, UL_RUNNING, JUST_COMPLETED), states);
        // Every ping answered (3 per host); a localhost round trip takes 0 to a few ms.
        assertEquals(3, (int) record.getAsInteger("SP_HTTP_LAT_0_NR"));
        assertTrue(record.getAsFloat("SP_HTTP_LAT_0_MEDIAN") >= 0);
        // Download: bytes the server sent, on 3 threads over the foreground duration of 1 s.
        long downloaded = record.getAsLong("SP_DL_SIZE");
        // The record can never count more than the server reports sending, and zero would mean no
        // download happened.
        assertTrue(downloaded > 0 && downloaded <= server.getBytesSent());
        // A foreground download lasts at least 700 ms here, against under 700 ms for the
        // background run below.
        assertTrue(record.getAsLong("SP_DL_TIME") >= 700);
        assertTrue(record.getAsLong("SP_DL_SPEED_TRIMMED") > 0);
        assertEquals(3, (int) record.getAsInteger("SP_DL_THREADS"));
        // Upload: counted as written (no OS counters here) on 2 threads, timed from its own start,
        // and read by the server.
        assertEquals(0, (int) record.getAsInteger("SP_UL_MONITOR_TYPE"));
        assertTrue(record.getAsLong("SP_UL_SPEED_TRIMMED_BUFF") > 0);
        assertEquals(2, (int) record.getAsInteger("SP_UL_THREADS"));
        JSONArray uploadTimes = new JSONArray(record.getAsString("SP_UL_TIMES"));
        // The last upload time stays under 1700 ms, which holds only if upload times count from
        // the upload's own start and not from the download's.
        assertTrue(uploadTimes.getLong(uploadTimes.length() - 1) < 1700);
        // The upload is split over two paths, so only their sum is required to be positive.
        assertTrue(server.getBytesReceived("/akamai/upload") + server.getBytesReceived("/cloudfront/upload") > 0);
        // the app stores the runs started from its screens itself
        assertEquals(0, new SpeedTestRunner().query().getCount());
    }

    @Test
    public void backgroundTestRunsThroughItsRunnableWithBackgroundDurations() throws Exception {
        SpeedTestRunner runner = new SpeedTestRunner();
        // Passing false and the runner in the context makes this a non-manual run started by the
        // runnable, not by attach.
        final Thread thread = new Thread(new RunMeasurementRunnable(
                new MeasurementContext("speeds", MeasurementType.Type.SPEED, runner, false)));

        thread.start();

        // The runnable's thread ends once the runner has told it the test finished.
        assertTrue(StandInSetup.await(() -> !thread.isAlive(), 15000));
        ContentValues record = runner.getRecord().toContentValues(new ContentValues());
        assertTrue(record.getAsLong("SP_DL_SPEED_TRIMMED") > 0);
        assertTrue(record.getAsLong("SP_DL_TIME") < 700);
        assertTrue(record.getAsLong("SP_UL_SPEED_TRIMMED_BUFF") > 0);
    }

    @Test
    public void unreachableServerEndsWithTheFailureValues() throws Exception {
        // Stopping the server before the run makes every connection fail.
        server.stop();

        ContentValues record = runManualTest();

        // Download and upload end on their timeouts, marked done (failed), and the run completes.
        assertEquals(Arrays.asList(NOT_STARTED, DL_PREPARING, UL_PREPARING, JUST_COMPLETED), states);
        // The preparing states report themselves done, which is why the run can go straight from
        // them to the next phase.
        assertTrue(DL_PREPARING.isDone() && UL_PREPARING.isDone());
        // A median of -1 and a success ratio of 0 are the values left when no ping is answered.
        assertEquals(-1f, record.getAsFloat("SP_HTTP_LAT_0_MEDIAN"), 0);
        assertEquals(0f, record.getAsFloat("SP_HTTP_LAT_0_SUCC"), 0);
        assertEquals(-1L, (long) record.getAsLong("SP_DL_TTS"));
        assertEquals(-1L, (long) record.getAsLong("SP_DL_SPEED"));
        assertEquals(-1L, (long) record.getAsLong("SP_UL_SPEED_BUFF"));
    }
}
