/*
 * Holds the figures of one finished playback as plain mutable fields. VideoTest fills them through
 * setters and hands the object to PlayerEventListener.onVideoFinished, and reporting code then
 * reads them through getters. Nothing is checked, computed or copied here: each setter stores its
 * argument and each getter returns its field. Several setters and getters use different names for
 * one field, so a rename must keep both sides on the same field.
 */
package com.raltatia.datacollection.measurements.video;

import com.video.info.VideoFullInfo;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

/**
 * The figures of one playback, as VideoTest collects them when the video finishes. Times are in
 * milliseconds; sample lists are JSON arrays of [value, milliseconds since the test started].
 * Where VideoTest sets a value under one name and its readers ask for it under another, both names
 * lead to the same field.
 */
public class VideoSample {
    /**
     * The event text is kept exactly as set; this class puts no format on it.
     */
    private String events;
    /**
     * Written by setTrafficSamples and read by getBitrateSamples; by its getter's description the
     * values are running byte totals, not rates.
     */
    private String bitrateSamples;
    /**
     * setNetworkTypes is the only writer, and both getBufferSamples and getNetworkTypes return
     * this field, so those two getters always give the same string.
     */
    private String bufferSamples;
    private String positionSamples;
    private long videoDuration;
    /**
     * Written by setInitialisationTime, while timeToFirstFrame on the next line is written by
     * setFirstFrameTime.
     */
    private long timeToPlayerReady;
    private long timeToFirstFrame;
    /**
     * Read through getQualityChanges.
     */
    private boolean qualityChanged;
    private boolean networkChanged;
    /**
     * One field lies behind setBufferingCount, getBufferingCount and getStallingCount, so the
     * buffering count and the stall count can never differ. Its time partner, stallingTime, is
     * written by setBufferingTime.
     */
    private long stallingCount;
    private long stallingTime;
    private long seekCount;
    private long seekTime;
    private ConfigurationManager.VideoPlatform platform;
    private String url;
    private String interfaceUsed;
    /**
     * Written by setElapsedTime and read by getTestDuration.
     */
    private long testDuration;
    /**
     * Written by setTimeoutReason and read by getErrorReason. It stays 0 unless that setter is
     * called, so a sample that was never given a reason reads like a run that played to the end.
     */
    private int errorReason;
    private int timeoutSetting;
    private long maxBitrate;
    /**
     * Read in bits per second, so a value of 2,000,000 means 250,000 bytes a second.
     */
    private long averageBitrate;
    private int videoHeight;
    private int videoWidth;
    private String mimeType;
    /**
     * Written by setVideoCodec and read by getCodecName.
     */
    private String codecName;
    private int codecProfile;
    private int codecLevel;
    private String videoQuality;
    private long testTimestamp;
    /**
     * startTime, lastPosition and interruptTime mean "never" only when -1 is set explicitly. A
     * field that is never set stays 0, which reads as something that happened at the very start of
     * the test.
     */
    private long startTime;
    private long endTime;
    private long playingTime;
    private int lastPosition;
    private long interruptTime;
    /**
     * The reference is stored as given, so later changes to that VideoFullInfo object show through
     * getVideoFullInfo.
     */
    private VideoFullInfo videoFullInfo;

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    /**
     * This app's received bytes since the test started, sampled by the traffic monitor.
     */
    public String getBitrateSamples() {
        return bitrateSamples;
    }

    public void setTrafficSamples(String bitrateSamples) {
        this.bitrateSamples = bitrateSamples;
    }

    /**
     * The buffered percentage of the video, as the player reports it.
     */
    public String getBufferSamples() {
        return bufferSamples;
    }

    public String getNetworkTypes() {
        return bufferSamples;
    }

    public void setNetworkTypes(String bufferSamples) {
        this.bufferSamples = bufferSamples;
    }

    /**
     * The playback position every 100 ms.
     */
    public String getPositionSamples() {
        return positionSamples;
    }

    public void setPositionSamples(String positionSamples) {
        this.positionSamples = positionSamples;
    }

    /**
     * The length of the video, as the player tells it once it is ready.
     */
    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getTimeToPlayerReady() {
        return timeToPlayerReady;
    }

    public void setInitialisationTime(long timeToPlayerReady) {
        this.timeToPlayerReady = timeToPlayerReady;
    }

    public long getTimeToFirstFrame() {
        return timeToFirstFrame;
    }

    public void setFirstFrameTime(long timeToFirstFrame) {
        this.timeToFirstFrame = timeToFirstFrame;
    }

    public boolean getQualityChanges() {
        return qualityChanged;
    }

    public void setQualityChanged(boolean qualityChanged) {
        this.qualityChanged = qualityChanged;
    }

    public void setNetworkChanged(boolean networkChanged) {
        this.networkChanged = networkChanged;
    }

    /**
     * Buffering counts only once playback has moved, so every buffering is a stall.
     */
    public long getBufferingCount() {
        return stallingCount;
    }

    public long getStallingCount() {
        return stallingCount;
    }

    public void setBufferingCount(long stallingCount) {
        this.stallingCount = stallingCount;
    }

    public long getStallingTime() {
        return stallingTime;
    }

    public void setBufferingTime(long stallingTime) {
        this.stallingTime = stallingTime;
    }

    public long getSeekCount() {
        return seekCount;
    }

    public void setSeekCount(long seekCount) {
        this.seekCount = seekCount;
    }

    public long getSeekTime() {
        return seekTime;
    }

    public void setSeekTime(long seekTime) {
        this.seekTime = seekTime;
    }

    public void setPlatform(ConfigurationManager.VideoPlatform platform) {
        this.platform = platform;
    }

    /**
     * The address the video host resolved to.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The canonical name of the video host.
     */
    public void setInterfaceUsed(String interfaceUsed) {
        this.interfaceUsed = interfaceUsed;
    }

    public long getTestDuration() {
        return testDuration;
    }

    public void setElapsedTime(long testDuration) {
        this.testDuration = testDuration;
    }

    /**
     * Why the test ended early: 1 the player did not load, 2 a stall outlasted the buffering
     * budget, 4 the traffic monitor ran out; 0 when it played to the end.
     */
    public int getErrorReason() {
        return errorReason;
    }

    public int getInterruptPosition() {
        return errorReason;
    }

    public void setTimeoutReason(int errorReason) {
        this.errorReason = errorReason;
    }

    public void setTimeoutSetting(int timeoutSetting) {
        this.timeoutSetting = timeoutSetting;
    }

    public long getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(long maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    /**
     * Bits per second received over the test.
     */
    public long getAverageBitrate() {
        return averageBitrate;
    }

    public void setAverageBitrate(long averageBitrate) {
        this.averageBitrate = averageBitrate;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    /**
     * The MIME type of the video's first track.
     */
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getCodecName() {
        return codecName;
    }

    public void setVideoCodec(String codecName) {
        this.codecName = codecName;
    }

    /**
     * The "profile" of the first track's format.
     */
    public int getCodecProfile() {
        return codecProfile;
    }

    public void setCodecProfile(int codecProfile) {
        this.codecProfile = codecProfile;
    }

    /**
     * The "level" of the first track's format.
     */
    public int getCodecLevel() {
        return codecLevel;
    }

    public void setCodecLevel(int codecLevel) {
        this.codecLevel = codecLevel;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * Wall-clock time at which the test started.
     */
    public long getTestTimestamp() {
        return testTimestamp;
    }

    public void setTestTimestamp(long testTimestamp) {
        this.testTimestamp = testTimestamp;
    }

    /**
     * When playback started, since the test started; -1 when it never did.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * When the test ended, since it started.
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * From the start of playback to the end of the test, stalls included.
     */
    public long getPlayingTime() {
        return playingTime;
    }

    public void setPlayingTime(long playingTime) {
        this.playingTime = playingTime;
    }

    /**
     * The last position playback reached; -1 when it never moved.
     */
    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    /**
     * When the test was interrupted, since it started; -1 when it was not.
     */
    public long getInterruptTime() {
        return interruptTime;
    }

    public void setInterruptTime(long interruptTime) {
        this.interruptTime = interruptTime;
    }

    public VideoFullInfo getVideoFullInfo() {
        return videoFullInfo;
    }

    public void setVideoFullInfo(VideoFullInfo videoFullInfo) {
        this.videoFullInfo = videoFullInfo;
    }
}
