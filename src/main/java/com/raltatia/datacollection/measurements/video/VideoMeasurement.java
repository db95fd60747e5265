/*
 * Drives one video test and turns the player's events into status reports. startTest builds a
 * VideoMeasurement around a VideoPlayerMeasurement on its own thread. attach then gives the player
 * this object as its event sink, the display and the quality settings, and resolves the video URL
 * for the configured platform. From there the player calls back, and each event goes to the
 * reporter with the single MeasurementRecord. onVideoFinished fills that record from the final
 * sample before the FINISHED report and the completion listeners.
 */
package com.raltatia.datacollection.measurements.video;

import com.video.info.VideoFullInfo;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.VideoContext;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.measurements.results.MeasurementCompletionListener;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;
import com.raltatia.datacollection.remoteconfig.VideoTestConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoMeasurement implements ProgressMeasurement, PlayerEventListener
{
    /**
     * The player this measurement feeds the URL to and receives events from; bound to this object
     * in attach.
     */
    private VideoTest player;
    /**
     * May be null; every report is then dropped.
     */
    private VideoMeasurementReporter reporter;
    /**
     * One record for the whole test, passed by reference in every report, so a reporter holding it
     * sees later changes; only onStart and fillRecord write to it.
     */
    private MeasurementRecord record;
    /**
     * Copy-on-write, so notifyListeners iterates a snapshot and a listener added from another
     * thread cannot cause ConcurrentModificationException.
     */
    private List<MeasurementCompletionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Statuses handed to the reporter; each event method below other than onProgress reports one
     * of them.
     */
    public enum MeasurementStatus
    {
        GETTING_INFORMATION,
        PLAYER_PREPARING,
        PLAYER_READY,
        FINISHED,
        STARTED,
        PAUSED,
        STOPPED,
        START_BUFFERING,
        STOP_BUFFERING,
        SEEK_START,
        SEEK_END,
        ERROR,
        INTENTIONAL_INTERRUPTED,
        UNKNOWN,
        CUSTOM
    }

    public enum ProgressEvent
    {
        /**
         * Carries the latest playback position, -1 until the first onProgress; as a single enum
         * constant it is shared by every VideoMeasurement.
         */
        CURRENT_TIME(-1);

        Integer value;

        ProgressEvent(int value)
        {
            this.value = value;
        }

        private void setValue(int value)
        {
            synchronized (this.value)
            {
                this.value = value;
            }
        }
    }

    public VideoMeasurement(VideoTest player, VideoMeasurementReporter reporter)
    {
        this.player = player;
        this.reporter = reporter;
        record = new MeasurementRecord();
    }

    @Override
    public MeasurementResult getRecord()
    {
        return record;
    }

    @Override
    public void attach(MeasurementContext context)
    {
        // Registered before findVideo calls into the player, so this object is the player's
        // listener by the time lookup starts.
        player.setPlayer(this);
        // The context must be a VideoContext; any other MeasurementContext throws
        // ClassCastException here.
        VideoContext videoContext = (VideoContext) context;
        Object display = videoContext.getDisplay();
        VideoTestConfiguration configuration = videoContext.getConfiguration();
        player.setQualityInfo(configuration);
        player.setDisplay(display);
        findVideo(configuration);
    }

    /**
     * Looks the test's resource up on its platform (the test's routine, e.g. "youtube") and hands
     * the video URL to the player. A resource that does not resolve is handed on as an empty URL,
     * which the player ends as an error.
     */
    private void findVideo(VideoTestConfiguration configuration)
    {
        player.onGettingVideoInformation();
        VideoResourceCallback callback = new VideoResourceCallback()
        {
            @Override
            public void onSuccess(String resourceUrl)
            {
                player.onUrlFound(resourceUrl);
            }

            @Override
            public void onFailure()
            {
                player.onUrlFound("");
            }
        };
        ConfigurationManager.VideoPlatform platform = ConfigurationManager.VideoPlatform.UNKNOWN;
        try
        {
            // The routine is upper-cased to match the enum, e.g. "youtube" becomes YOUTUBE. An
            // unmatched name is logged and leaves UNKNOWN, which takes the onFailure path below.
            platform = ConfigurationManager.VideoPlatform.valueOf(configuration.getRoutine().toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            Logger.logError("VideoMeasurement", e, "Unknown video platform");
        }
        // Set before the lookup, so the player knows the platform even when the lookup fails.
        player.setConnectionEnum(platform);
        if (platform == ConfigurationManager.VideoPlatform.YOUTUBE)
        {
            // The resolver runs on the calling thread; FacebookVideoResolver in particular blocks
            // on its page fetch and reachability probes before calling back.
            new YouTubeResourceGetter(configuration.getQuality()).getResource(configuration.getResource(), callback);
        }
        else if (platform == ConfigurationManager.VideoPlatform.FACEBOOK)
        {
            new FacebookVideoResolver(configuration.getQuality()).getResource(configuration.getResource(), callback);
        }
        else
        {
            callback.onFailure();
        }
    }

    /**
     * Runs a video test (one of config video.tests) on a thread of its own, without a picture: the
     * player's events reach the main thread. While it runs, an intensive data transfer is under way,
     * which holds the speed tests back. reporter may be null.
     */
    public static void startTest(final VideoTestConfiguration configuration, final VideoMeasurementReporter reporter)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                VideoMeasurement measurement = new VideoMeasurement(new VideoPlayerMeasurement(new VideoPlayerMeasurement.VideoMediaPlayer()), reporter);
                final IntensiveDataTransferMeasurement transfer = new IntensiveDataTransferMeasurement();
                // The intensive flag goes on before attach and is turned off by transfer.finish
                // once onVideoFinished notifies the listeners.
                transfer.enableIntensiveMode();
                // Added before attach, since attach runs the URL lookup and player start-up on
                // this same thread.
                measurement.addListener(new MeasurementCompletionListener()
                {
                    @Override
                    public void onMeasurementComplete()
                    {
                        transfer.finish();
                    }
                });
                measurement.attach(new VideoContext("post_speed", measurement, null, configuration));
            }
        }, "VIDEO-TEST-THREAD").start();
    }

    @Override
    public int getUpdateInterval()
    {
        return 2500;
    }

    @Override
    public MeasurementType.Type getState()
    {
        return null;
    }

    @Override
    public void onStart(String readyUrl, String videoUrl)
    {
        // The two URLs are stored before the PLAYER_PREPARING report, so the reporter sees them in
        // that report.
        record.setReadyUrl(readyUrl);
        record.setVideoUrl(videoUrl);
        report(record, MeasurementStatus.PLAYER_PREPARING);
    }

    @Override
    public void onPlayerReady()
    {
        report(record, MeasurementStatus.PLAYER_READY);
    }

    @Override
    public void onVideoFinished(VideoSample finishedSample)
    {
        // The record is filled before the FINISHED report and listeners run after it, so the
        // reporter sees the complete record before startTest's intensive transfer is finished.
        fillRecord(finishedSample);
        report(record, MeasurementStatus.FINISHED);
        notifyListeners();
        Logger.log("VideoMeasurement", record.toString());
    }

    /**
     * Copies the sample's fields into the record. The VideoFullInfo values, set on the sample by
     * VideoMetricsBuilder.measure, are copied only when present; otherwise those record fields
     * keep what they held.
     */
    private void fillRecord(VideoSample finishedSample)
    {
        record.setTestTimestamp(finishedSample.getTestTimestamp());
        record.setTimeToPlayerReady(finishedSample.getTimeToPlayerReady());
        record.setTimeToFirstFrame(finishedSample.getTimeToFirstFrame());
        record.setStartTime(finishedSample.getStartTime());
        record.setEndTime(finishedSample.getEndTime());
        record.setBufferingCount(finishedSample.getBufferingCount());
        record.setQualityChanges(finishedSample.getQualityChanges());
        record.setStallingCount(finishedSample.getStallingCount());
        record.setStallingTime(finishedSample.getStallingTime());
        record.setSeekTime(finishedSample.getSeekTime());
        record.setSeekCount(finishedSample.getSeekCount());
        record.setEvents(finishedSample.getEvents());
        record.setVideoDuration(finishedSample.getVideoDuration());
        record.setLastPosition(finishedSample.getLastPosition());
        record.setMaxBitrate(finishedSample.getMaxBitrate());
        record.setAverageBitrate(finishedSample.getAverageBitrate());
        record.setMimeType(finishedSample.getMimeType());
        record.setVideoHeight(finishedSample.getVideoHeight());
        record.setVideoWidth(finishedSample.getVideoWidth());
        record.setCodecName(finishedSample.getCodecName());
        record.setCodecProfile(finishedSample.getCodecProfile());
        record.setCodecLevel(finishedSample.getCodecLevel());
        record.setBitrateSamples(finishedSample.getBitrateSamples());
        record.setBufferSamples(finishedSample.getBufferSamples());
        record.setPositionSamples(finishedSample.getPositionSamples());
        record.setErrorReason(finishedSample.getErrorReason());
        VideoFullInfo fullInfo = finishedSample.getVideoFullInfo();
        if (fullInfo != null)
        {
            record.setInitialBufferTime(fullInfo.getInitialBufferTime());
            record.setStallingRatio(fullInfo.getStallingRatio());
            record.setVideoPlayDuration(fullInfo.getVideoPlayDuration());
            record.setVideoResolution(fullInfo.getVideoResolution());
            record.setVideoCode(fullInfo.getVideoCode());
            record.setVideoCodeProfile(fullInfo.getVideoCodeProfile());
        }
        record.setInterruptPosition(finishedSample.getInterruptPosition());
        record.setTestDuration(finishedSample.getTestDuration());
        record.setInterruptTime(finishedSample.getInterruptTime());
        record.setNetworkTypes(finishedSample.getNetworkTypes());
    }

    @Override
    public void onVideoStarted()
    {
        report(record, MeasurementStatus.STARTED);
    }

    @Override
    public void onStartBuffering()
    {
        report(record, MeasurementStatus.START_BUFFERING);
    }

    @Override
    public void onStopBuffering()
    {
        report(record, MeasurementStatus.STOP_BUFFERING);
    }

    @Override
    public void onSeekEnd()
    {
        report(record, MeasurementStatus.SEEK_END);
    }

    @Override
    public void onError()
    {
        report(record, MeasurementStatus.ERROR);
    }

    @Override
    public void onInterrupted()
    {
        report(record, MeasurementStatus.INTENTIONAL_INTERRUPTED);
    }

    @Override
    public void onProgress(int position)
    {
        // The position travels in the shared CURRENT_TIME constant rather than as a report
        // argument.
        ProgressEvent.CURRENT_TIME.setValue(position);
        report(record, ProgressEvent.CURRENT_TIME);
    }

    @Override
    public void onGettingVideoInformation()
    {
        report(record, MeasurementStatus.GETTING_INFORMATION);
    }

    public void addListener(MeasurementCompletionListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Listeners run on the thread that delivered onVideoFinished.
     */
    public void notifyListeners()
    {
        for (MeasurementCompletionListener listener : listeners)
        {
            listener.onMeasurementComplete();
        }
    }

    /**
     * Both report overloads do nothing when reporter is null.
     */
    private void report(MeasurementRecord measurementRecord, MeasurementStatus status)
    {
        if (reporter != null)
        {
            reporter.onStatus(measurementRecord, status);
        }
    }

    private void report(MeasurementRecord measurementRecord, ProgressEvent event)
    {
        if (reporter != null)
        {
            reporter.onProgress(measurementRecord, event);
        }
    }
}
