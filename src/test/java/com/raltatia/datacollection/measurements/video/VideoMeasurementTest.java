/*
 * Runs whole video measurements end to end. setUp serves the video sites through
 * VideoResolverTest.serveVideoSites; each test writes a config holding one video test, starts it
 * with VideoMeasurement.startTest and waits until the reporter sees FINISHED. Playback comes from
 * Robolectric's media player shadow, scripted through VideoPlayback or
 * ShadowMediaPlayer.addMediaInfo. The reporter keeps every status plus the finished record for the
 * assertions. tearDown stops the server and drops the written config, so the next test does not
 * inherit it.
 */
package com.raltatia.datacollection.measurements.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.MediaPlayer;
import android.os.Looper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.video.VideoMeasurement.MeasurementStatus;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import standin.StandInSetup;
import standin.VideoPlayback;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {VideoPlayback.ReceivedBytes.class, VideoPlayback.ReleasingPlayer.class})
public class VideoMeasurementTest {

    private StandInServer server;
    // The reporter may be called off the test thread, so statuses is a copy-on-write list and
    // record is volatile. record stays null until FINISHED arrives, which makes it the polling
    // loop's stop signal.
    private final List<MeasurementStatus> statuses = new CopyOnWriteArrayList<>();
    private volatile ContentValues record;

    private final VideoMeasurementReporter reporter = new VideoMeasurementReporter() {
        @Override
        public void onStatus(MeasurementRecord result, MeasurementStatus status) {
            statuses.add(status);
            if (status == MeasurementStatus.FINISHED) {
                record = result.toContentValues(new ContentValues());
            }
        }

        @Override
        public void onProgress(MeasurementRecord result, VideoMeasurement.ProgressEvent progress) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = VideoResolverTest.serveVideoSites();
    }

    @After
    public void tearDown() {
        server.stop();
        StandInSetup.dropConfig(AppContext.context);
    }

    /**
     * Starts the test config video.tests holds and plays it until the measurement has finished.
     */
    private void runVideoTest(String routine, String resource) throws Exception {
        // The written config gives probability 100 to the single video test, and the assert
        // confirms that a video test is due before it starts.
        writeVideoConfig(routine, resource);
        ConfigurationManager config = ConfigurationManager.getInstance();
        assertTrue(config.isVideoTestDue());
        VideoMeasurement.startTest(config.getVideoTest(), reporter);
        // Waits up to 20 s of real time. Each pass sleeps 5 ms and moves the main looper 50 ms
        // forward, so player callbacks posted there get to run, until FINISHED sets record.
        long end = System.currentTimeMillis() + 20000;
        while (record == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One last idle runs whatever the main looper still holds after FINISHED.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("finished", record != null);
    }

    private void writeVideoConfig(String routine, String resource) throws Exception {
        StandInSetup.writeConfig(AppContext.context, "{\"content\":{\"config\":{\"background\":{\"video_probability_post_speed\":100},"
                + "\"video\":{\"tests\":[{\"probability\":100,\"routine\":\"" + routine + "\",\"resource\":\"" + resource
                + "\",\"quality\":\"HD_720\"}]}}}}");
    }

    @Test
    public void youTubeVideoPlaysAndIsRecorded() throws Exception {
        String url = server.getUrl() + "/videoplayback?id=clip1&itag=22&quality=hd720&type=video/mp4";
        // Of the play arguments, 3000 comes back as video_duration and 500 as stalling_time in the
        // asserts below.
        VideoPlayback.play(url, 3000, 1000, 500);
        runVideoTest("youtube", "clip1");

        assertEquals(url, record.getAsString("ready_url"));
        assertFalse(statuses.contains(MeasurementStatus.ERROR));
        assertTrue(statuses.containsAll(java.util.Arrays.asList(MeasurementStatus.PLAYER_READY, MeasurementStatus.STARTED,
                MeasurementStatus.START_BUFFERING, MeasurementStatus.STOP_BUFFERING)));
        assertEquals(3000, (long) record.getAsLong("video_duration"));
        assertEquals(1, (long) record.getAsLong("stalling_count"));
        assertEquals(500, (long) record.getAsLong("stalling_time"));
        // The ratio is stall time over play time plus stall time: 500 / (3000 + 500), about 0.143.
        assertEquals(500.0 / 3500, record.getAsDouble("stalling_ratio"), 0.01);
        assertTrue(record.getAsDouble("initial_buffer_time") >= 0.3);
        // The 720 quality lands in resolution class 2, the same class VideoMetricsBuilderTest gets
        // for a height of 720.
        assertEquals(2, (int) record.getAsInteger("video_resolution"));
        assertEquals("video/avc", record.getAsString("mime_type"));
        assertTrue(record.getAsLong("average_bitrate") > 0);
        assertFalse(IntensiveDataTransferReceiver.getInstance().isTransferActive());
    }

    @Test
    public void videoThatNeverRendersReportsNoFirstFrame() throws Exception {
        // played without a picture, so the player never reports that rendering started
        String url = server.getUrl() + "/videoplayback?id=clip1&itag=22&quality=hd720&type=video/mp4";
        // MediaInfo(1000, 300) gives the URL a 1000 ms duration and a 300 ms preparation delay
        // directly, without the VideoPlayback script used by the first test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 300));
        runVideoTest("youtube", "clip1");

        assertTrue(statuses.contains(MeasurementStatus.STARTED));
        assertFalse(record.getAsString("events").contains("FIRST_FRAME"));
    }

    @Test
    public void unresolvedResourceEndsWithEmptyUrlError() throws Exception {
        // The sites hold only clip1, so the lookup of unknown fails and the run ends with an
        // EMPTY_URL event.
        runVideoTest("facebook", "unknown");

        assertTrue(statuses.contains(MeasurementStatus.ERROR));
        assertTrue(record.getAsString("events").contains("EMPTY_URL"));
    }

    @Test
    public void playerErrorEndsTheTest() throws Exception {
        String url = server.getUrl() + "/videoplayback?id=clip1&quality=hd&mime=video/mp4";
        // The error is scheduled 1000 ms into a 3000 ms clip, so it ends the run mid-playback.
        // ready_url still matches the URL, so the URL was recorded before the error.
        VideoPlayback.play(url, 3000, 2000, 100).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        runVideoTest("facebook", "clip1");

        assertTrue(statuses.contains(MeasurementStatus.ERROR));
        assertTrue(record.getAsString("events").contains("VIDEO_ERROR"));
        assertEquals(url, record.getAsString("ready_url"));
    }
}
