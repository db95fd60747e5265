package com.raltatia.datacollection.measurements.video;

import com.video.info.VideoFullInfo;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.VideoContext;
import com.raltatia.datacollection.measurements.contracts.Measurement2;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.measurements.results.MeasurementCompletionListener;
import com.raltatia.datacollection.remoteconfig.VideoTestConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns player events into status reports. The same MeasurementRecord instance is passed with
 * every report.
 */
public class VideoMeasurement implements ProgressMeasurement, PlayerEventListener
{
    private VideoTest player;
    private VideoResourceCallback2 reporter;
    private MeasurementRecord record;
    /**
     * Copy-on-write, so listeners can be added while notifyListeners is iterating.
     */
    private List<MeasurementCompletionListener> listeners = new CopyOnWriteArrayList<>();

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

    /**
     * CURRENT_TIME is one enum constant shared by every VideoMeasurement. Its value holds the
     * latest position, -1 before any.
     */
    public enum ProgressEvent
    {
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

    public VideoMeasurement(VideoTest player, VideoResourceCallback2 interrupt)
    {
        this.player = player;
        reporter = interrupt;
        record = new MeasurementRecord();
    }

    @Override
    public Measurement2 getRecord()
    {
        return record;
    }

    @Override
    public void attach(MeasurementContext context)
    {
        // Registers this as the player's event listener before passing on the configuration and
        // display.
        player.setPlayer(this);
        // context must be a VideoContext; any other type throws ClassCastException.
        VideoContext videoContext = (VideoContext) context;
        Object display = videoContext.getDisplay();
        VideoTestConfiguration configuration = videoContext.getConfiguration();
        player.setQualityInfo(configuration);
        player.setDisplay(display);
    }

    @Override
    public int getUpdateInterval()
    {
        return 2500;
    }

    @Override
    public MeasurementType.Kind getState()
    {
        return null;
    }

    @Override
    public void onPreparing(String readyUrl, String videoUrl)
    {
        record.setReadyUrl(readyUrl);
        record.setVideoUrl(videoUrl);
        report(record, MeasurementStatus.PLAYER_PREPARING);
    }

    @Override
    public void onReady()
    {
        report(record, MeasurementStatus.PLAYER_READY);
    }

    /**
     * The record is filled before the FINISHED report, so that report carries the final values;
     * completion listeners are told after it.
     */
    @Override
    public void onFinished(VideoSample finishedSample)
    {
        fillRecord(finishedSample);
        report(record, MeasurementStatus.FINISHED);
        notifyListeners();
        Logger.log("VideoMeasurement", record.toString());
    }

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
        // Derived metrics are copied only when the sample has a VideoFullInfo; otherwise the
        // record keeps whatever it already held for them.
        VideoFullInfo dbRecord = finishedSample.getVideoFullInfo();
        if (dbRecord != null)
        {
            record.setInitialBufferTime(dbRecord.getInitialBufferTime());
            record.setStallingRatio(dbRecord.getStallingRatio());
            record.setVideoPlayDuration(dbRecord.getVideoPlayDuration());
            record.setVideoResolution(dbRecord.getVideoResolution());
            record.setVideoCode(dbRecord.getVideoCode());
            record.setVideoCodeProfile(dbRecord.getVideoCodeProfile());
        }
        record.setInterruptPosition(finishedSample.getInterruptPosition());
        record.setTestDuration(finishedSample.getTestDuration());
        record.setInterruptTime(finishedSample.getInterruptTime());
        record.setNetworkTypes(finishedSample.getNetworkTypes());
    }

    @Override
    public void onStarted()
    {
        report(record, MeasurementStatus.STARTED);
    }

    @Override
    public void onBuffering()
    {
        report(record, MeasurementStatus.START_BUFFERING);
    }

    @Override
    public void onBufferingStopped()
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
    public void onPosition(int position)
    {
        // The position is stored on the shared constant and then sent through the progress path,
        // not the status path.
        ProgressEvent.CURRENT_TIME.setValue(position);
        report(record, ProgressEvent.CURRENT_TIME);
    }

    @Override
    public void onGettingInformation()
    {
        report(record, MeasurementStatus.GETTING_INFORMATION);
    }

    public void addListener(MeasurementCompletionListener listener)
    {
        listeners.add(listener);
    }

    public void notifyListeners()
    {
        for (MeasurementCompletionListener listener : listeners)
        {
            listener.onMeasurementComplete();
        }
    }

    private void report(MeasurementRecord measurementRecord, MeasurementStatus status)
    {
        // With no reporter, the report is dropped.
        if (reporter != null)
        {
            reporter.getResourceWithError(measurementRecord, status);
        }
    }

    private void report(MeasurementRecord measurementRecord, ProgressEvent event)
    {
        // With no reporter, the report is dropped.
        if (reporter != null)
        {
            reporter.getResource(measurementRecord, event);
        }
    }
}
