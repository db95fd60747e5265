/*
 * Declares the callbacks a video test delivers to one listener as playback goes on: information
 * lookup, start with URL and player API, readiness, first frame, position progress, buffering,
 * seeks, errors and interruption.
 */
package com.raltatia.datacollection.measurements.video;

/**
 * Events of one video test, from VideoTest to the measurement that reports them.
 */
public interface PlayerEventListener
{
    void onGettingVideoInformation();

    /**
     * @param url           the video URL the player loads
     * @param interfaceUsed the player API that plays it
     */
    void onStart(String url, String interfaceUsed);

    void onProgress(int position);

    void onPlayerReady();

    void onVideoStarted();

    void onStartBuffering();

    void onStopBuffering();

    void onSeekEnd();

    void onError();

    void onInterrupted();

    /**
     * The last event of a run: the sample holds its figures.
     */
    void onVideoFinished(VideoSample sample);
}
