/*
 * Runs one video playback measurement and turns what happened into a VideoSample. initialise()
 * records the start time and calls start(), which looks up the host and starts a 100 ms progress
 * thread. It then arms a 30 s loading timeout and starts a traffic sampler and a 300 ms
 * network-type poller. Subclasses implement the abstract playback methods and forward player
 * callbacks here, which update timers and counters and add timestamped events to lists that the
 * background threads also write to, each list guarded by its own lock. onVideoFinished() stops the
 * background work, copies everything into a sample, hands it to the player listener and resets all
 * state.
 */
package com.raltatia.datacollection.measurements.video;

import android.os.SystemClock;

import com.video.info.VideoMeasurementListener;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.IpHostDetector;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.NetworkInfoProvider;
import com.raltatia.datacollection.helpers.TrafficStatsThread;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;
import com.raltatia.datacollection.remoteconfig.VideoTestConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Most callbacks call player without a null check, so setPlayer() must run before initialise() and
 * again after every reset().
 */
public abstract class VideoTest implements VideoCallbacks.Listener {
    private PlayerEventListener player;

    /**
     * Callback interface for video progress
     */
    public interface ProgressListener {
        /**
         * Called about every 100ms with the current playback position
         *
         * @param videoPosition current playback position
         */
        void onProgress(int videoPosition);
    }

    /**
     * Each timer is cancelled before it is replaced, because a cancelled java.util.Timer can never
     * schedule again; reset() swaps in fresh ones.
     */
    private Timer loadingTimer = new Timer();
    private Timer bufferingTimer = new Timer();
    private Timer seekTimer = new Timer();
    private boolean networkMonitoring = true;
    private int connectionType = -1;
    private int connectionSubtype = -1;

    private TrafficStatsThread networkMonitor = null;

    private Thread progressThread;

    private static final String TAG = "VideoTest";

    // Video stats
    private long initDuration = 0;  // total initialisation time
    private long initStartTime = 0;
    private long bufferingTotal = 0;
    private long bufferStartTime = 0;
    private long bufferCount = 0;
    /**
     * Null means no stall has been counted since the last reset; both buffering handlers treat
     * null the same as false.
     */
    private Boolean buffering = null;

    private long seekTotal = 0;
    private long seekStartTime = 0;
    private long seekCount = 0;
    private Boolean seeking = null;

    private long firstFrameTime = 0;
    /**
     * Uptime in ms when playback began, set once by markStartTime(). While it is -1,
     * onFirstFrame() does nothing, the sample's start time is -1 and its playing time is 0.
     */
    private long startTime = -1;
    /**
     * These lists are appended to from the progress, sampler and network threads while
     * onVideoFinished() reads them, so every access locks on the list itself.
     */
    private List<ElapsedTimeEntry> bandwidthSamples = null;
    private List<ElapsedTimeStamp> networkTypeRecords;
    private List<MeasurementEvent> events = null;
    private final List<ElapsedTimeEntry> positionSamples = new ArrayList<>();
    private int lastPosition = -1;
    /**
     * Milliseconds since initialise() at which handleInterrupt() ran, or -1 if it never ran.
     */
    private long interruptTime = -1;
    private MeasurementEvent firstFrameEvent;
    private boolean qualityChanged = false;
    private boolean networkChanged = false;
    /**
     * Highest type recorded so far; recordNetworkType() only appends a type that is larger than
     * this.
     */
    private int maxNetworkType = -1;
    private long maxBitrate = -1;

    // For loading/other stats
    private String mimeType = "";
    private int videoHeight = -1;
    private int videoWidth = -1;
    private String videoCodec = "";
    private int codecProfile = -1;
    private int codecLevel = -1;
    private String url = "";
    private String interfaceUsed = "";

    private int timeoutReason = 0;
    /**
     * Added to the 90,000 ms sampler interval in getNetworkTimeout(); stays -1 unless
     * setTimeoutSetting() changes it.
     */
    private int bufferTimeoutOffset = -1;
    private ConfigurationManager.VideoPlatform connectionEnum = ConfigurationManager.VideoPlatform.UNKNOWN;
    private ProgressListener progressListener = null;

    /**
     * Polled by the progress thread's loop; set true only after the sample has been built, so
     * progress keeps being reported until then.
     */
    private boolean finished = false;
    /**
     * Uptime at initialise() and the base for every event and sample timestamp; 0 means
     * initialise() has not run.
     */
    private long startMillis = 0;
    private long videoDuration = -1;
    private boolean playerReady = false;

    private VideoTestConfiguration videoQuality;

    VideoTest() {
        events = new ArrayList<>();
        bandwidthSamples = new ArrayList<>();
        networkTypeRecords = new ArrayList<>();
    }

    public void onGettingVideoInformation() {
        Logger.log(TAG, "onGettingVideoInformation() called");
        player.onGettingVideoInformation();
        addEvent("GETTING_INFORMATION");
    }

    public void start(String url, String interfaceUsed) {
        Logger.log(TAG, "VideoTest started called with: url = [" + url + "], interfaceUsed = [" + interfaceUsed + "]");
        player.onStart(url, interfaceUsed);

        // On success the detection result overwrites url and interfaceUsed through
        // detectionListener.
        new IpHostDetector(detectionListener).detectHost(url);
        startProgressUpdater();
    }

    void startProgressUpdater() {
        // Cleared here, not in reset(), so the updater of the last run sees it set and ends.
        finished = false;
        progressThread = new Thread(progressRunnable);
        progressThread.setName("PROGRESS-UPDATER-THREAD");
        progressThread.start();
    }

    private IpHostDetector.HostResultListener detectionListener = new IpHostDetector.HostResultListener() {

        @Override
        public void onResult(String ip, String host, String etag) {
            // url ends up holding the detected IP and interfaceUsed the host; onFailure leaves the
            // empty defaults set by reset().
            VideoTest.this.url = ip;
            VideoTest.this.interfaceUsed = host;
        }

        @Override
        public void onFailure() {

        }
    };

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // An interrupt only cuts one sleep short and the loop carries on; the thread exits
            // only once finished is true.
            while (!finished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                reportProgress();
            }
        }
    };

    /**
     * Each tick adds a position sample timed from startMillis. lastPosition keeps the last
     * positive value, so positions 4000, 4100, 0 leave it at 4100.
     */
    void reportProgress() {
        int pos = getPosition();
        synchronized (positionSamples) {
            positionSamples.add(new ElapsedTimeEntry(pos, startMillis));
            if (pos > 0) lastPosition = pos;
        }
        // player is checked here because this runs on the progress thread, which can still tick
        // after reset() has cleared player.
        if (player != null) player.onProgress(pos);
        if (progressListener != null) progressListener.onProgress(pos);
    }


    public void onPlayerReady(long duration) {
        // Only the first call counts: it stores the duration, cancels the loading timeout and
        // closes the initialisation interval.
        if (!playerReady) {
            playerReady = true;
            videoDuration = duration;
            cancelLoadingTimer();
            onInitialisationEnd();
            player.onPlayerReady();
            addEvent("PLAYER_READY");
        }
    }

    public void onVideoFinished() {
        // Video has finished, so finalise results
        cancelLoadingTimer();
        // Timers are cancelled before the sample is built so that no timeout can stop playback or
        // add an event partway through.
        cancelBuffering();
        cancelSeek();
        stopNetworkTypeThread();

        stopNetworkMonitor();
        addEvent("VIDEO_FINISHED");

        VideoSample sample = new VideoSample();
        synchronized (events) {
            sample.setEvents(eventsToJson(events));
        }
        synchronized (bandwidthSamples) {
            sample.setTrafficSamples(elapsedToJson(bandwidthSamples));
            // Bytes received over the test, in bits per second.
            ElapsedTimeEntry received = bandwidthSamples.isEmpty() ? null : bandwidthSamples.get(bandwidthSamples.size() - 1);
            // value × 8000 / elapsedMs turns a per-millisecond figure into a per-second figure in
            // bits; a last sample of 1,500,000 at 6000 ms gives 2,000,000. The result is -1 when
            // there are no samples or the last one has 0 ms elapsed.
            sample.setAverageBitrate(received != null && received.elapsedMs > 0 ? received.value * 8000 / received.elapsedMs : -1);
        }
        synchronized (networkTypeRecords) {
            sample.setNetworkTypes((networkTypesToJson(networkTypeRecords)));
        }
        synchronized (positionSamples) {
            sample.setPositionSamples(elapsedToJson(positionSamples));
            sample.setLastPosition(lastPosition);
        }
        // Subtracting the uptime elapsed since initialise() from the current wall-clock time gives
        // the wall-clock moment the test began.
        sample.setTestTimestamp(System.currentTimeMillis() - getElapsedSinceStart());
        // Start of playback measured from initialise(): startMillis 1000 and startTime 3500 give
        // 2500.
        sample.setStartTime(startTime > 0 ? startTime - startMillis : -1);
        sample.setEndTime(getElapsedSinceStart());
        sample.setPlayingTime(startTime > 0 ? now() - startTime : 0);
        sample.setInterruptTime(interruptTime);

        sample.setVideoDuration(videoDuration);
        sample.setInitialisationTime(initDuration);
        sample.setFirstFrameTime(firstFrameTime);
        sample.setQualityChanged(qualityChanged);
        sample.setNetworkChanged(networkChanged);
        sample.setBufferingCount(bufferCount);
        sample.setBufferingTime(bufferingTotal);
        sample.setSeekCount(seekCount);
        sample.setSeekTime(seekTotal);
        sample.setPlatform(connectionEnum);
        sample.setUrl(url);
        sample.setInterfaceUsed(interfaceUsed);
        sample.setElapsedTime(getElapsedSinceStart());
        sample.setTimeoutReason(timeoutReason);
        sample.setTimeoutSetting(bufferTimeoutOffset);
        sample.setMaxBitrate(maxBitrate);
        sample.setVideoHeight(videoHeight);
        sample.setVideoWidth(videoWidth);
        sample.setMimeType(mimeType);
        sample.setVideoCodec(videoCodec);
        sample.setCodecProfile(codecProfile);
        sample.setCodecLevel(codecLevel);
        // Reports "HD_720" when no quality configuration was set.
        sample.setVideoQuality(videoQuality == null ? "HD_720" : videoQuality.getQuality());

        // The builder sees the sample before it is sent or handed to the player listener.
        VideoMetricsBuilder.getInstance().measure(sample);

        if (isReportable()) {
            sendResult(sample);
        }

        player.onVideoFinished(sample);

        // Setting finished stops the progress thread at its next wake-up; reset() then clears
        // player and all figures, so the next run must set the player again.
        finished = true;
        reset();
    }

    boolean isReportable() {
        return false;
    }

    long getElapsedSinceStart() {
        // Returns 0 before initialise() has set startMillis.
        return startMillis != 0 ? now() - startMillis : 0;
    }

    void sendResult(final VideoSample sample) {
        new VideoMeasurementListener().handleMeasurement(sample);
    }

    /**
     * A null list gives an empty string rather than "[]"; the lists held in fields are created in
     * the constructor.
     */
    private String eventsToJson(List<MeasurementEvent> measurements) {
        if (measurements != null) {
            JSONArray json = new JSONArray();
            for (MeasurementEvent event : measurements) {
                json.put(event.toJson());
            }
            return json.toString();
        } else {
            return "";
        }
    }

    private String elapsedToJson(List<ElapsedTimeEntry> measurements) {
        if (measurements != null) {
            JSONArray json = new JSONArray();
            for (ElapsedTimeEntry e : measurements) {
                json.put(e.toJsonArray());
            }
            return json.toString();
        } else {
            return "";
        }
    }

    private String networkTypesToJson(List<ElapsedTimeStamp> measurements) {
        if (measurements != null) {
            JSONArray json = new JSONArray();
            for (ElapsedTimeStamp e : measurements) {
                json.put(e.toJsonArray());
            }
            return json.toString();
        } else {
            return "";
        }
    }

    public void onVideoStarted() {
        player.onVideoStarted();
        addEvent("VIDEO_STARTED");
    }

    public void onQualityChanged(int videoWidth, int videoHeight) {
        addEventWithExtras("VIDEO_QUALITY_CHANGED", new MeasurementEvent.EventParameter[]{
                new MeasurementEvent.EventParameter("VIDEO_HEIGHT", videoHeight),
                new MeasurementEvent.EventParameter("VIDEO_WIDTH", videoWidth)
        });
        qualityChanged = true;
    }

    public void onStartBuffering() {
        // Stalls before the position passes 0 are initial loading, not rebuffering, so they are
        // neither counted nor timed.
        if (getPosition() > 0) {
            if (buffering == null) {
                buffering = false;
            }
            // A repeated start while a stall is already open is ignored, so one stall is counted
            // once.
            if (!buffering) {
                // Start timer
                markBufferStart();
                bufferCount += 1;

                player.onStartBuffering();
                addEventWithExtras("VIDEO_START_BUFFERING", new MeasurementEvent.EventParameter[]{
                        new MeasurementEvent.EventParameter("VIDEO_TIME", getPosition())
                });

                // Start buffer timer and stop playback on timeout
                bufferingTimer.cancel();
                final long timeout = getBufferTimeout();

                // The budget can be spent already: after 31,000 ms of total buffering the timeout
                // is -1,000 and playback stops at once, while after 12,000 ms the next stall gets
                // 18,000 ms.
                if (timeout < 0) {
                    onBufferingTimeout();
                } else {
                    // A new Timer is needed because the one cancelled above cannot schedule again.
                    bufferingTimer = new Timer();
                    bufferingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onBufferingTimeout();
                        }
                    }, timeout);
                }
                buffering = true;
            }
        }
    }

    long getBufferTimeout() {
        // All stalls in one test share a single 30,000 ms budget, reduced by the buffering time
        // measured so far.
        return 30000L - bufferingTotal;
    }

    void onBufferingTimeout() {
        addEvent("TIMEOUT_BUFFERING");
        setTimeoutReason(2);
        stopPlayback();
    }

    void cancelBuffering() {
        bufferingTimer.cancel();
        bufferingTimer.purge();
        buffering = false;
    }

    public void onStopBuffering() {
        // A stall that ends while the position is still 0 or less is the initial load ending, so
        // it is treated as the first frame.
        if (getPosition() <= 0) {
            onFirstFrame();
        }

        // Only a stall opened by onStartBuffering() is closed and timed here.
        if (buffering != null && buffering) {
            cancelBuffering();
            markBufferEnd();

            // Notify player and record the event
            player.onStopBuffering();
            addEvent("VIDEO_STOP_BUFFERING");
            buffering = false;
        }
    }

    long now() {
        return SystemClock.uptimeMillis();
    }

    void cancelSeek() {
        seekTimer.cancel();
        seekTimer.purge();
        seeking = false;
    }

    public void onSeekEnd() {
        if (seeking != null && seeking) {
            // Stop timer
            seekCount += 1;
            // seekStartTime is reused to hold the duration: a seek started at 20,000 and ended at
            // 20,800 adds 800 ms to seekTotal.
            seekStartTime = now() - seekStartTime;
            seekTotal += seekStartTime;

            cancelSeek();

            // Notify player and record the event
            player.onSeekEnd();
            addEvent("VIDEO_SEEK_END");
            seeking = false;
        }
    }

    public void onError(final String message) {
        addEvent(message);
        handleError();
    }

    public void handleError() {
        // Clearing the flag means a later onStopBuffering() records no stop event and adds no
        // buffering time.
        buffering = false;
        player.onError();
        addEvent("VIDEO_ERROR");
    }

    public void onInterrupted(final int reason) {
        setTimeoutReason(reason);
        handleInterrupt();
    }

    public void handleInterrupt() {
        buffering = false;
        // Stored as milliseconds since initialise(), the same base as the event timestamps.
        interruptTime = getElapsedSinceStart();
        player.onInterrupted();
        addEvent("INTENTIONAL_INTERRUPT");
    }

    void setPlayer(PlayerEventListener listener) {
        player = listener;
    }

    void initialise(String url, String interfaceUsed) {

        // Mark start
        startMillis = now();
        start(url, interfaceUsed);

        addEvent("START_INITIALISATION");
        initStartTime = now();

        // Start loading and sample network
        startLoadingTimer();
        // The interval passed to the sampler comes from getNetworkTimeout(), which depends on the
        // timeout setting.
        startNetworkMonitor(getNetworkTimeout());
        startNetworkTypeThread();
    }

    void startNetworkMonitor(long sampleInterval) {
        networkMonitor = new TrafficStatsThread(new TrafficStatsThread.Listener() {
            @Override
            public void onSample(long totalBps) {
                synchronized (bandwidthSamples) {
                    bandwidthSamples.add(new ElapsedTimeEntry(totalBps, startMillis));
                }
            }

            @Override
            public void onFinished() {
                // When the traffic sampler reports it has finished, the subclass is asked to play
                // from position 4.
                playFromPosition(4);
            }
        }, sampleInterval);

        networkMonitor.start();
    }

    long getNetworkTimeout() {
        // With the default offset of -1 this gives 89,999; setTimeoutSetting(10000) gives 100,000.
        return 90000 + bufferTimeoutOffset;
    }

    void stopNetworkMonitor() {
        if (networkMonitor != null) networkMonitor.halt();
    }

    private void startNetworkTypeThread() {
        networkMonitoring = true;
        Thread networkTypeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkInfoProvider info = NetworkInfoProvider.getInstance(AppContext.context);
                // Index 0 holds the connection type and index 1 the subtype.
                int[] startTypes = info.getConnectionTypeAndSubtype();
                int connType = startTypes[0];
                int connSubType = startTypes[1];
                final MeasurementEvent.EventParameter typeParameter = new MeasurementEvent.EventParameter("TYPE", connType);
                addEventWithExtras("CONNECTION_TYPE_DETECTED", new MeasurementEvent.EventParameter[]{typeParameter});

                // The subtype is logged only when the type is 0.
                if (connType == 0) {
                    MeasurementEvent.EventParameter subTypeParameter = new MeasurementEvent.EventParameter("TYPE", connSubType);
                    addEventWithExtras("CONNECTION_SUBTYPE_DETECTED", new MeasurementEvent.EventParameter[]{subTypeParameter});
                }

                connectionType = connType;
                connectionSubtype = connSubType;

                // Runs until stopNetworkTypeThread() clears networkMonitoring, which this loop
                // notices within one 300 ms sleep.
                while (networkMonitoring) {
                    int[] types = info.getConnectionTypeAndSubtype();
                    int currentType = types[0];
                    int currentSubType = types[1];

                    if (currentType != connectionType) {
                        networkChanged = true;
                        connectionType = currentType;
                        MeasurementEvent.EventParameter parameter = new MeasurementEvent.EventParameter("TYPE", currentType);
                        addEventWithExtras("CONNECTION_TYPE_CHANGED", new MeasurementEvent.EventParameter[]{parameter});
                    }
                    // The subtype is tracked only while the type is 0; otherwise it is reset to
                    // -1. Going from type 0 with subtype 13 to type 1 and back to 0 with 13
                    // therefore logs both a type change and a subtype change.
                    if (currentType == 0) {
                        if (currentSubType != connectionSubtype) {
                            connectionSubtype = currentSubType;
                            networkChanged = true;
                            MeasurementEvent.EventParameter parameter = new MeasurementEvent.EventParameter("TYPE", connectionSubtype);
                            addEventWithExtras("CONNECTION_SUBTYPE_CHANGED", new MeasurementEvent.EventParameter[]{parameter});
                        }
                    } else {
                        connectionSubtype = -1;
                    }

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ie) {
                        Logger.logError(TAG, ie);
                    }
                }
            }
        });
        networkTypeThread.setName("VIDEO-NETWORK-TYPE-THREAD");
        networkTypeThread.start();
    }

    void stopNetworkTypeThread() {
        networkMonitoring = false;
    }

    private void startLoadingTimer() {
        // The earlier timer is cancelled first so that only one loading timeout is ever pending.
        loadingTimer.cancel();
        loadingTimer = new Timer();
        loadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                addEvent("TIMEOUT_LOADING_PLAYER");
                setTimeoutReason(1);
                stopPlayback();
            }
        }, 30000L);
    }

    void cancelLoadingTimer() {
        loadingTimer.cancel();
        loadingTimer.purge();
    }

    // region Event handling (private to VideoTest package)

    // Mark end of initialisation
    void onInitialisationEnd() {
        addEvent("END_INITIALISATION");
        // Time from START_INITIALISATION to the first onPlayerReady().
        initDuration = now() - initStartTime;
    }

    // Mark start of playback
    void markStartTime() {
        // Only the first call sets the time; later calls keep the original start.
        if (startTime <= 0) {
            startTime = now();
        }
    }

    // Calculates and marks end of first frame of play
    void onFirstFrame() {
        // This needs markStartTime() to have run first. Each call overwrites firstFrameTime and
        // replaces the earlier FIRST_FRAME event, so only the latest is kept. addEvent re-enters
        // the events lock, which Java monitors allow.
        if (startTime > 0) {
            firstFrameTime = now() - startTime;
            synchronized (events) {
                if (firstFrameEvent != null) {
                    // The previous FIRST_FRAME event is found through the reference kept by
                    // addEventWithExtras().
                    events.remove(firstFrameEvent);
                }
                addEvent("FIRST_FRAME");
            }
        }
    }

    // Start buffering event
    void markBufferStart() {
        bufferStartTime = now();
    }

    // Ends buffering event
    void markBufferEnd() {
        // bufferStartTime briefly holds the duration: start at 10,000 and end at 12,500 add 2,500
        // ms to bufferingTotal.
        bufferStartTime = now() - bufferStartTime;
        bufferingTotal += bufferStartTime;
        bufferStartTime = 0;
    }

    // Add a measurement event
    void addEvent(final String event) {
        addEventWithExtras(event, null);
    }

    void addEventWithExtras(final String event, final MeasurementEvent.EventParameter[] extras) {
        Logger.log(TAG, "Video addEvent() called with: event = [" + event + "], extras = [" + extras + "]");

        // Empty event names are dropped, so onError() with an empty message records only
        // VIDEO_ERROR.
        if (!event.isEmpty()) {
            synchronized (events) {
                // Each event is timestamped relative to startMillis, so events added before
                // initialise() are measured from 0.
                MeasurementEvent ev = new MeasurementEvent(event, extras, startMillis);
                if (event.equals("FIRST_FRAME")) {
                    // Keeping this reference lets onFirstFrame() remove the event when the first
                    // frame is recorded again.
                    firstFrameEvent = ev;
                }
                events.add(ev);
            }
        }
    }

    void addNetworkType(final int networkType) {
        synchronized (networkTypeRecords) {
            recordNetworkType(networkType, networkTypeRecords);
        }
    }

    void recordNetworkType(final int networkType, List<ElapsedTimeStamp> list) {
        synchronized (list) {
            // Only strictly increasing types are kept: reports of 2, 1 and 3 record 2 and 3.
            if (networkType > maxNetworkType) {
                maxNetworkType = networkType;
                list.add(new ElapsedTimeStamp(networkType, startMillis));
            }
        }
    }

    void onStartVideo() {
        onVideoStarted();
    }

    void onFinishVideo() {
        onVideoFinished();
    }

    // endregion

    // region Abstract playback methods
    public abstract void stopPlayback();

    public abstract void playFromPosition(int pos);

    public abstract void setDisplay(Object display);

    public abstract void finishPlayback();

    // endregion

    // region Getters/setters

    public void setConnectionEnum(ConfigurationManager.VideoPlatform enumValue) {
        connectionEnum = enumValue;
    }

    public void setProgressListener(ProgressListener listener) {
        // The first non-null listener stays in place until reset() clears it; later calls are
        // ignored.
        if (progressListener == null) {
            progressListener = listener;
        }
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setQualityInfo(VideoTestConfiguration quality) {
        videoQuality = quality;
    }

    public VideoTestConfiguration getQualityInfo() {
        return videoQuality;
    }

    void setMaxBitrate(long val) {
        maxBitrate = val;
    }

    void setMimeType(String value) {
        this.mimeType = value;
    }

    String getMimeType() {
        return this.mimeType;
    }

    void setVideoHeight(int value) {
        videoHeight = value;
    }

    int getVideoHeight() {
        return this.videoHeight;
    }

    void setVideoWidth(int value) {
        videoWidth = value;
    }

    int getVideoWidth() {
        return this.videoWidth;
    }

    void setVideoCodec(String value) {
        videoCodec = value;
    }

    void setCodecProfile(int value) {
        codecProfile = value;
    }

    public void setCodecLevel(int value) {
        codecLevel = value;
    }

    /**
     * The value is 1 for the loading timeout, 2 for the buffering timeout, or the reason passed to
     * onInterrupted().
     */
    void setTimeoutReason(int reason) {
        timeoutReason = reason;
    }

    public void setTimeoutSetting(int value) {
        bufferTimeoutOffset = value;
    }

    // endregion

    /**
     * Returns every figure to its initial value before a new video loads. Unlike reset(), keeps
     * the listener and the test's quality and platform, set before the video was found.
     */
    void resetState() {
        // These three are saved because reset() sets them back to null or UNKNOWN.
        PlayerEventListener listener = player;
        VideoTestConfiguration quality = videoQuality;
        ConfigurationManager.VideoPlatform platform = connectionEnum;
        reset();
        player = listener;
        videoQuality = quality;
        connectionEnum = platform;
    }

    void reset() {
        // Clearing player means any later callback needs setPlayer() again, or resetState() must
        // be used instead.
        player = null;
        synchronized (events) {
            events.clear();
        }
        synchronized (bandwidthSamples) {
            bandwidthSamples.clear();
        }
        synchronized (networkTypeRecords) {
            networkTypeRecords.clear();
        }
        synchronized (positionSamples) {
            positionSamples.clear();
            lastPosition = -1;
        }
        interruptTime = -1;
        // Fresh timers replace the ones cancelled during the run, because cancelled timers cannot
        // schedule again.
        loadingTimer = new Timer();
        bufferingTimer = new Timer();
        seekTimer = new Timer();
        connectionType = -1;
        connectionSubtype = -1;
        networkMonitor = null;
        networkChanged = false;
        bufferingTotal = 0;
        bufferStartTime = 0;
        bufferCount = 0;
        buffering = null;
        seekTotal = 0;
        seekStartTime = 0;
        seekCount = 0;
        seeking = null;
        firstFrameTime = 0;
        startTime = -1;
        initDuration = 0;
        initStartTime = 0;
        url = "";
        interfaceUsed = "";
        connectionEnum = ConfigurationManager.VideoPlatform.UNKNOWN;
        progressListener = null;
        startMillis = 0;
        playerReady = false;
        videoDuration = -1;

        mimeType = "";
        videoHeight = -1;
        videoWidth = -1;
        videoCodec = "";
        maxNetworkType = -1;
        maxBitrate = -1;
        codecLevel = -1;
        codecProfile = -1;
        timeoutReason = 0;
        // Restores the default offset, so getNetworkTimeout() returns 89,999 again until
        // setTimeoutSetting() is called.
        bufferTimeoutOffset = -1;
        qualityChanged = false;
        videoQuality = null;
    }
}
