/*
 * Drives VideoTest and VideoMeasurement by hand on Robolectric's clock to check the metrics they
 * report, and checks the height-to-class mapping of VideoMetricsBuilder. The first test calls the
 * player event methods in order, moving the clock between them. It copies each status's record
 * into one ContentValues, so the asserts see the values written by the last status.
 */
package com.raltatia.datacollection.measurements.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;

import com.raltatia.datacollection.AppContext;
import com.video.info.VideoFullInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoMetricsBuilderTest {

    /**
     * A player whose position the test sets.
     */
    private static class ScriptedPlayer extends VideoTest {
        int position;

        @Override
        public int getPosition() {
            return position;
        }

        /**
         * The playback hooks below do nothing, so only the test's own event calls move the
         * measurement forward.
         */
        @Override
        public void onUrlFound(String videoUrl) {
        }

        @Override
        public void stopPlayback() {
        }

        @Override
        public void playFromPosition(int pos) {
        }

        @Override
        public void setDisplay(Object display) {
        }

        @Override
        public void finishPlayback() {
        }
    }

    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void metricsFollowThePlayersEvents() throws InterruptedException {
        AppContext.context = RuntimeEnvironment.getApplication();
        final ContentValues record = new ContentValues();
        ScriptedPlayer player = new ScriptedPlayer();
        player.setPlayer(new VideoMeasurement(player, new VideoMeasurementReporter() {
            @Override
            public void onStatus(MeasurementRecord result, VideoMeasurement.MeasurementStatus status) {
                result.toContentValues(record);
            }

            @Override
            public void onProgress(MeasurementRecord result, VideoMeasurement.ProgressEvent progress) {
            }
        }));
        player.setVideoHeight(720);
        player.initialise("http://127.0.0.1:1/video.mp4", "TEST");
        // Timeline: 800 ms to ready plus 400 ms to the first frame gives initial_buffer_time 1.2
        // s. From markStartTime there are 400 + 9600 + 1500 + 18500 = 30000 ms, the 30.0 s of
        // video_play_duration, and the 1500 ms stall over that span is the 0.05 stalling ratio.
        advance(800);
        // 30000 is the clip duration the player reports, which video_duration echoes.
        player.onPlayerReady(30000);
        player.markStartTime();
        advance(400);
        player.onFirstFrame();
        player.position = 5000;
        advance(9600);
        player.onStartBuffering();
        advance(1500);
        player.onStopBuffering();
        advance(18500);
        player.onVideoFinished();

        assertEquals(1.2, record.getAsDouble("initial_buffer_time"), 1e-9);
        assertEquals(0.05, record.getAsDouble("stalling_ratio"), 1e-9);
        assertEquals(30.0, record.getAsDouble("video_play_duration"), 1e-9);
        // A height of 720 falls in class 2.
        assertEquals(2, (int) record.getAsInteger("video_resolution"));
        assertEquals(30000, (long) record.getAsLong("video_duration"));
        // the progress updater of the finished run ends
        Thread progress = ReflectionHelpers.getField(player, "progressThread");
        progress.join(2000);
        assertFalse(progress.isAlive());
    }

    @Test
    public void resolutionClassFollowsTheHeight() {
        // -1 is a height the player never reported
        int[][] classes = {{-1, 0}, {240, 0}, {480, 1}, {1080, 3}, {1440, 2}, {2048, 4}, {4320, 5}};
        for (int[] heightClass : classes) {
            VideoSample sample = new VideoSample();
            sample.setVideoHeight(heightClass[0]);
            VideoFullInfo info = VideoMetricsBuilder.getInstance().createRecord(sample);
            assertEquals("height " + heightClass[0], heightClass[1], info.getVideoResolution());
        }
    }
}
