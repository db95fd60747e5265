/*
 * Checks CdnUploadTest against a local server that counts the bytes each path receives. setUp
 * starts the server and points the speed test at its URL, and tearDown stops it. uploadAfter feeds
 * the test a finished latency phase with one sample per host, then reports which upload path grew,
 * so one test can call it more than once against the same server. The second test drives one
 * CdnUploadTest instance through two runs, with the system clock moved forward before each run.
 */
package com.raltatia.datacollection.measurements.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import standin.StandInSetup;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CdnUploadTestTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        StandInSetup.pointSpeedTestAt(RuntimeEnvironment.getApplication(), server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a host on the server with a single latency sample, so that sample is the host's whole
     * latency record.
     */
    private SpeedTestStats.HostResult host(String path, float latency) {
        SpeedTestStats.HostResult host = new SpeedTestStats.HostResult();
        host.setUrl(server.getUrl() + path);
        host.addSample(latency);
        return host;
    }

    /**
     * Uploads for 300 ms after a latency phase that gave these means, and returns the upload path.
     */
    private String uploadAfter(float akamaiLatency, float cloudFrontLatency) throws Exception {
        SpeedTestStats stats = new SpeedTestStats();
        stats.setHosts(Arrays.asList(host("/akamaized/latency", akamaiLatency), host("/cloudfront/latency", cloudFrontLatency)));
        final CountDownLatch completed = new CountDownLatch(1);
        CdnUploadTest test = new CdnUploadTest(300, 1, ConfigurationManager.getInstance());
        test.setListener(new TransferTest.TransferListener() {
            public void onStarted(SpeedTestStats result) { }
            public void onCompleted(SpeedTestStats result) { completed.countDown(); }
            public void onUpdated(SpeedTestStats result) { }
            public void onEnded(SpeedTestStats result) { }
        });
        // Counts are read before the run because the server lives for the whole test, and an
        // earlier call may already have sent bytes to either path.
        long akamaiBefore = server.getBytesReceived("/akamai/upload");
        long cloudFrontBefore = server.getBytesReceived("/cloudfront/upload");

        test.start(stats);
        assertTrue(StandInSetup.await(() -> completed.getCount() == 0, 5000));
        Thread.sleep(200);

        boolean akamai = server.getBytesReceived("/akamai/upload") > akamaiBefore;
        boolean cloudFront = server.getBytesReceived("/cloudfront/upload") > cloudFrontBefore;
        // Exactly one path must have grown, and the latency path of the chosen host decides which
        // one: with 300 and 40 ms, only the 40 ms host is under the threshold.
        assertTrue(akamai != cloudFront);
        return akamai ? "/akamai/upload" : "/cloudfront/upload";
    }

    @Test
    public void uploadGoesToTheCdnWhoseLatencyIsUnderTheThreshold() throws Exception {
        // The threshold is 100 ms; the faster host alone is under it.
        assertEquals("/cloudfront/upload", uploadAfter(300, 40));
        assertEquals("/akamai/upload", uploadAfter(40, 300));
    }

    @Test
    public void aSecondRunOfTheSameTestCompletesAndIsTimedFromItsOwnStart() throws Exception {
        // A semaphore rather than a latch, because the one listener serves both runs. Each
        // tryAcquire takes the single permit that one onCompleted released, so the second run must
        // complete on its own for the test to pass.
        final Semaphore completed = new Semaphore(0);
        CdnUploadTest test = new CdnUploadTest(300, 1, ConfigurationManager.getInstance());
        test.setListener(new TransferTest.TransferListener() {
            public void onStarted(SpeedTestStats result) { }
            public void onCompleted(SpeedTestStats result) { completed.release(); }
            public void onUpdated(SpeedTestStats result) { }
            public void onEnded(SpeedTestStats result) { }
        });
        for (int run = 0; run < 2; run++) {
            // a minute between the runs
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            SpeedTestStats stats = new SpeedTestStats();
            stats.setHosts(Arrays.asList(host("/akamaized/latency", 40)));
            test.start(stats);
            assertTrue(StandInSetup.await(() -> completed.tryAcquire(), 5000));
            ContentValues values = stats.toContentValues(new ContentValues());
            // SP_UL_TTS below 5000 shows that the second run is timed from its own start; timed
            // from the first run's start, it would include the 60000 ms the clock was moved.
            assertTrue(values.getAsLong("SP_UL_TTS") < 5000);
            // No OS traffic counters here: the upload is timed from the buffer writes alone.
            assertEquals(0, (int) values.getAsInteger("SP_UL_MONITOR_TYPE"));
            assertEquals(0, stats.getUlTime());
            // The run's upload threads end before the next run starts, as they do between tests.
            assertTrue(StandInSetup.await(CdnUploadTestTest::uploadThreadsEnded, 5000));
        }
    }

    /**
     * Scans every live thread's stack for a frame of a class nested in CdnUploadTest, whose names
     * start with its name plus '$'. Any such frame means an upload thread is still running.
     */
    private static boolean uploadThreadsEnded() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(CdnUploadTest.class.getName() + "$")) {
                    return false;
                }
            }
        }
        return true;
    }
}
