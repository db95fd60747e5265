/*
 * Collects one video test's figures through setters and writes them as one row of the video table.
 * VideoColumn defines the table's columns and types for MeasurementDatabase, while toContentValues
 * fills a ContentValues under lower-case keys, so the two lists must stay in step name for name.
 * Nothing is computed here: every value is stored as it was set, and toString reuses
 * toContentValues.
 */
package com.raltatia.datacollection.measurements.video;

import android.content.ContentValues;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.schedules.EventScheduler;

/**
 * The record of one video test: the URLs it played, the figures of its VideoSample and the metrics
 * VideoMetricsBuilder derived from them. Sample lists are JSON texts.
 */
public class MeasurementRecord implements MeasurementResult
{
    /**
     * Text fields start as null, so one that is never set is written as SQL NULL.
     */
    private String readyUrl;
    private String videoUrl;
    /**
     * Numeric fields start at 0 and are always written, so a figure that is never set is stored as
     * 0, the same as a measured zero.
     */
    private long testTimestamp;
    private long timeToPlayerReady;
    private long timeToFirstFrame;
    private long startTime;
    private long endTime;
    private long bufferingCount;
    /**
     * Written through ContentValues' Boolean put, which SQLite stores as 1 or 0.
     */
    private boolean qualityChanges;
    private long stallingCount;
    private long stallingTime;
    private long seekTime;
    private long seekCount;
    /**
     * Free text stored as given; nothing here parses it.
     */
    private String events;
    private long videoDuration;
    private int lastPosition;
    private long maxBitrate;
    private long averageBitrate;
    private String mimeType;
    private int videoHeight;
    private int videoWidth;
    private String codecName;
    private int codecProfile;
    private int codecLevel;
    private String bitrateSamples;
    private String bufferSamples;
    private String positionSamples;
    private int errorReason;
    /**
     * The three double fields feed the Double columns: INITIAL_BUFFER_TIME, STALLING_RATIO and
     * VIDEO_PLAY_DURATION.
     */
    private double initialBufferTime;
    private double stallingRatio;
    private double videoPlayDuration;
    private int videoResolution;
    private int videoCode;
    private int videoCodeProfile;
    private int interruptPosition;
    private long testDuration;
    private long interruptTime;
    /**
     * The last column; a field added after it needs both a VideoColumn constant and a put in
     * toContentValues.
     */
    private String networkTypes;

    /**
     * The columns of the video table, one per value toContentValues writes (SQLite matches its
     * lower-case keys to these names), all added in version 3029000.
     */
    public enum VideoColumn implements ColumnDefinition
    {
        READY_URL(String.class),
        VIDEO_URL(String.class),
        TEST_TIMESTAMP(Long.class),
        TIME_TO_PLAYER_READY(Long.class),
        TIME_TO_FIRST_FRAME(Long.class),
        START_TIME(Long.class),
        END_TIME(Long.class),
        BUFFERING_COUNT(Long.class),
        QUALITY_CHANGES(Boolean.class),
        STALLING_COUNT(Long.class),
        STALLING_TIME(Long.class),
        SEEK_TIME(Long.class),
        SEEK_COUNT(Long.class),
        EVENTS(String.class),
        VIDEO_DURATION(Long.class),
        LAST_POSITION(Integer.class),
        MAX_BITRATE(Long.class),
        AVERAGE_BITRATE(Long.class),
        MIME_TYPE(String.class),
        VIDEO_HEIGHT(Integer.class),
        VIDEO_WIDTH(Integer.class),
        CODEC_NAME(String.class),
        CODEC_PROFILE(Integer.class),
        CODEC_LEVEL(Integer.class),
        BITRATE_SAMPLES(String.class),
        BUFFER_SAMPLES(String.class),
        POSITION_SAMPLES(String.class),
        ERROR_REASON(Integer.class),
        INITIAL_BUFFER_TIME(Double.class),
        STALLING_RATIO(Double.class),
        VIDEO_PLAY_DURATION(Double.class),
        VIDEO_RESOLUTION(Integer.class),
        VIDEO_CODE(Integer.class),
        VIDEO_CODE_PROFILE(Integer.class),
        INTERRUPT_POSITION(Integer.class),
        TEST_DURATION(Long.class),
        INTERRUPT_TIME(Long.class),
        NETWORK_TYPES(String.class);

        /**
         * Returned by getValueType; each constant's type matches the kind of value toContentValues
         * puts under its name.
         */
        final Class valueType;

        VideoColumn(Class valueType)
        {
            this.valueType = valueType;
        }

        @Override
        public String getColumnName()
        {
            return name();
        }

        @Override
        public Class getValueType()
        {
            return valueType;
        }

        @Override
        public int getAddedInVersion()
        {
            // One version for every column, so they all count as added together.
            return 3029000;
        }
    }

    @Override
    public ContentValues toContentValues(ContentValues values)
    {
        // The keys are spelled out by hand rather than taken from VideoColumn, so renaming a
        // constant means renaming its key here too.
        values.put("ready_url", readyUrl);
        values.put("video_url", videoUrl);
        values.put("test_timestamp", testTimestamp);
        values.put("time_to_player_ready", timeToPlayerReady);
        values.put("time_to_first_frame", timeToFirstFrame);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("buffering_count", bufferingCount);
        values.put("quality_changes", qualityChanges);
        values.put("stalling_count", stallingCount);
        values.put("stalling_time", stallingTime);
        values.put("seek_time", seekTime);
        values.put("seek_count", seekCount);
        values.put("events", events);
        values.put("video_duration", videoDuration);
        values.put("last_position", lastPosition);
        values.put("max_bitrate", maxBitrate);
        values.put("average_bitrate", averageBitrate);
        values.put("mime_type", mimeType);
        values.put("video_height", videoHeight);
        values.put("video_width", videoWidth);
        values.put("codec_name", codecName);
        values.put("codec_profile", codecProfile);
        values.put("codec_level", codecLevel);
        values.put("bitrate_samples", bitrateSamples);
        values.put("buffer_samples", bufferSamples);
        values.put("position_samples", positionSamples);
        values.put("error_reason", errorReason);
        values.put("initial_buffer_time", initialBufferTime);
        values.put("stalling_ratio", stallingRatio);
        values.put("video_play_duration", videoPlayDuration);
        values.put("video_resolution", videoResolution);
        values.put("video_code", videoCode);
        values.put("video_code_profile", videoCodeProfile);
        values.put("interrupt_position", interruptPosition);
        values.put("test_duration", testDuration);
        values.put("interrupt_time", interruptTime);
        values.put("network_types", networkTypes);
        return values;
    }

    @Override
    public EventScheduler.Event getEvent()
    {
        // A video record stands for no scheduler event, so it always returns EMPTY.
        return EventScheduler.Event.EMPTY;
    }

    @Override
    public String toString()
    {
        // Built from a fresh ContentValues, so it lists exactly the stored key and value pairs and
        // leaves every caller's values untouched.
        return "MeasurementRecord{" + toContentValues(new ContentValues()) + "}";
    }

    /**
     * The setters only assign: there are no getters and no checks, so values leave the record only
     * through toContentValues and toString.
     */
    public void setReadyUrl(String readyUrl)
    {
        this.readyUrl = readyUrl;
    }

    public void setVideoUrl(String videoUrl)
    {
        this.videoUrl = videoUrl;
    }

    public void setTestTimestamp(long testTimestamp)
    {
        this.testTimestamp = testTimestamp;
    }

    public void setTimeToPlayerReady(long timeToPlayerReady)
    {
        this.timeToPlayerReady = timeToPlayerReady;
    }

    public void setTimeToFirstFrame(long timeToFirstFrame)
    {
        this.timeToFirstFrame = timeToFirstFrame;
    }

    /**
     * Stored as given; this class fixes no unit or clock and does not check endTime against it.
     */
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setBufferingCount(long bufferingCount)
    {
        this.bufferingCount = bufferingCount;
    }

    /**
     * A flag, not a count, unlike bufferingCount and stallingCount.
     */
    public void setQualityChanges(boolean qualityChanges)
    {
        this.qualityChanges = qualityChanges;
    }

    public void setStallingCount(long stallingCount)
    {
        this.stallingCount = stallingCount;
    }

    public void setStallingTime(long stallingTime)
    {
        this.stallingTime = stallingTime;
    }

    public void setSeekTime(long seekTime)
    {
        this.seekTime = seekTime;
    }

    public void setSeekCount(long seekCount)
    {
        this.seekCount = seekCount;
    }

    public void setEvents(String events)
    {
        this.events = events;
    }

    public void setVideoDuration(long videoDuration)
    {
        this.videoDuration = videoDuration;
    }

    /**
     * Takes an int, as interruptPosition does, while the durations and times take a long.
     */
    public void setLastPosition(int lastPosition)
    {
        this.lastPosition = lastPosition;
    }

    public void setMaxBitrate(long maxBitrate)
    {
        this.maxBitrate = maxBitrate;
    }

    /**
     * Not computed from bitrateSamples; the two are stored independently.
     */
    public void setAverageBitrate(long averageBitrate)
    {
        this.averageBitrate = averageBitrate;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public void setVideoHeight(int videoHeight)
    {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth)
    {
        this.videoWidth = videoWidth;
    }

    public void setCodecName(String codecName)
    {
        this.codecName = codecName;
    }

    public void setCodecProfile(int codecProfile)
    {
        this.codecProfile = codecProfile;
    }

    public void setCodecLevel(int codecLevel)
    {
        this.codecLevel = codecLevel;
    }

    /**
     * Kept as given; the record does not check that the text is JSON.
     */
    public void setBitrateSamples(String bitrateSamples)
    {
        this.bitrateSamples = bitrateSamples;
    }

    public void setBufferSamples(String bufferSamples)
    {
        this.bufferSamples = bufferSamples;
    }

    public void setPositionSamples(String positionSamples)
    {
        this.positionSamples = positionSamples;
    }

    /**
     * Stored as given; 0 is also what a reason that was never set writes.
     */
    public void setErrorReason(int errorReason)
    {
        this.errorReason = errorReason;
    }

    public void setInitialBufferTime(double initialBufferTime)
    {
        this.initialBufferTime = initialBufferTime;
    }

    /**
     * Not derived here from stallingTime or testDuration; whatever the caller computes is what
     * gets stored.
     */
    public void setStallingRatio(double stallingRatio)
    {
        this.stallingRatio = stallingRatio;
    }

    public void setVideoPlayDuration(double videoPlayDuration)
    {
        this.videoPlayDuration = videoPlayDuration;
    }

    public void setVideoResolution(int videoResolution)
    {
        this.videoResolution = videoResolution;
    }

    /**
     * Stored beside codecName and codecProfile; nothing here links the number to those fields.
     */
    public void setVideoCode(int videoCode)
    {
        this.videoCode = videoCode;
    }

    public void setVideoCodeProfile(int videoCodeProfile)
    {
        this.videoCodeProfile = videoCodeProfile;
    }

    public void setInterruptPosition(int interruptPosition)
    {
        this.interruptPosition = interruptPosition;
    }

    /**
     * Stored independently of startTime and endTime; nothing checks that they agree.
     */
    public void setTestDuration(long testDuration)
    {
        this.testDuration = testDuration;
    }

    public void setInterruptTime(long interruptTime)
    {
        this.interruptTime = interruptTime;
    }

    /**
     * Plain text; the record neither joins nor splits the types.
     */
    public void setNetworkTypes(String networkTypes)
    {
        this.networkTypes = networkTypes;
    }
}
