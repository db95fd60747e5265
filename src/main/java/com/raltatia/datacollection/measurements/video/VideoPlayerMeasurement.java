/*
 * Runs a video test on Android MediaPlayer and feeds its callbacks into the VideoTest hooks.
 * onUrlFound starts a run: an empty URL ends it at once with an error reason. Otherwise metadata
 * is read from the URL, and the player is wired with this object as every listener and prepared
 * asynchronously. onPrepared reports readiness, marks the start time and starts playback, and
 * onInfo and the other callbacks report first frame, buffering, seeks and size changes. Each
 * ending path here, normal, error or interruption, calls onCompletion, which releases the player
 * and swaps in a fresh one so the object can run again.
 */
package com.raltatia.datacollection.measurements.video;

import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.SurfaceHolder;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.NetworkInfoProvider;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;

public class VideoPlayerMeasurement extends VideoTest implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, Serializable
{
    /**
     * Adds Serializable to MediaPlayer so the player field's declared type is Serializable like
     * this class.
     */
    public static class VideoMediaPlayer extends MediaPlayer implements Serializable {}

    /**
     * Replaced with a new instance in resetFields after each completion, since a released
     * MediaPlayer cannot be used again.
     */
    private VideoMediaPlayer player;

    /**
     * Null when no SurfaceHolder display was given; the run then plays muted and without a
     * surface.
     */
    private SurfaceHolder surfaceHolder;
    private float volume = 1.0f;
    /**
     * Guards onPrepared so readiness and start happen once per run; cleared in resetFields.
     */
    private boolean prepared = false;

    public VideoPlayerMeasurement(VideoMediaPlayer player) {
        this.player = player;
    }

    @Override
    public void setDisplay(Object display) {
        // A display that is not a SurfaceHolder, null included, is ignored and leaves any earlier
        // holder in place.
        if (display != null && display instanceof SurfaceHolder) {
            this.surfaceHolder = (SurfaceHolder) display;
        }
    }

    /**
     * Ends the run as an error: the surface goes transparent, handleError records it, and
     * onCompletion releases the player.
     */
    @Override
    public void stopPlayback() {
        if (surfaceHolder != null) {
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        }
        handleError();
        onCompletion(player);
    }

    private void resetSurfaceFormat() {
        if (surfaceHolder != null) {
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        }
    }

    private void completePlayback() {
        onCompletion(player);
    }

    /**
     * Does not seek: it reports an interruption at startingPosition and ends the run.
     */
    @Override
    public void playFromPosition(int startingPosition) {
        resetSurfaceFormat();
        onInterrupted(startingPosition);
        completePlayback();
    }

    /**
     * Ends the run as an interruption through handleInterrupt rather than as an error.
     */
    @Override
    public void finishPlayback() {
        resetSurfaceFormat();
        handleInterrupt();
        completePlayback();
    }

    public void loadUrl(String url) {
        // resetState runs before readMetadata, so the values readMetadata sets start from the
        // reset state.
        resetState();

        readMetadata(url);
    }

    @Override
    public void onUrlFound(String url) {
        prepareAndPlay(url);
    }

    void prepareAndPlay(String url) {
        // A null or empty URL, which is how a failed lookup arrives, ends the run at once. The
        // reason is NO_CONNECTION when offline and EMPTY_URL otherwise.
        if (url != null && !url.isEmpty()) {
            loadUrl(url);

            initialise(url, "MEDIA-PLAYER-API");

            try {
                // With a surface the sound plays at full volume; without one both channels are set
                // to 0, so a run with no surface is silent.
                if (surfaceHolder != null) {
                    player.setDisplay(surfaceHolder);
                    volume = 1.0f;
                } else {
                    volume = 0.0f;
                }
                player.setVolume(volume, volume);
                // This object takes every callback, so preparation, info, errors, seeks and
                // completion all come back through the overrides below.
                player.setOnPreparedListener(this);
                player.setOnBufferingUpdateListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setOnInfoListener(this);
                player.setOnSeekCompleteListener(this);
                player.setOnVideoSizeChangedListener(this);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(url);
                // prepareAsync returns at once; the run continues in onPrepared or onError.
                player.prepareAsync();
            } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
                Logger.logError("MediaPlayerVideoTest", e);
                stopPlayback();
            }
        } else {
            if (!isConnected()) {
                onError("NO_CONNECTION");
            } else {
                onError("EMPTY_URL");
            }
            onCompletion(player);
        }
    }

    /**
     * Reports whether the network is connected.
     */
    boolean isConnected() {
        return NetworkInfoProvider.getInstance(AppContext.context).isConnected();
    }

    /**
     * Each metadata step has its own guard, so one missing value does not stop the next.
     * extractMetadata gives null for an absent key, and parsing null throws NumberFormatException.
     * Any other runtime or IO failure abandons the rest of the read and releases the retriever or
     * extractor it had open.
     */
    private void readMetadata(String url) {
        MediaExtractor extractor = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // A failing setDataSource releases the retriever here and rethrows, so the
                    // outer catch logs it and the rest of the read is skipped.
                    retriever.setDataSource(url, Collections.<String, String>emptyMap());
                } catch (RuntimeException e) {
                    retriever.release();
                    throw e;
                }

                try {
                    // Height and width share one guard, so if either is missing neither is stored.
                    // The size goes through onVideoSizeChanged, so a later size reported by the
                    // player is compared with it.
                    int height = Integer.parseInt(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    int width = Integer.parseInt(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    onVideoSizeChanged(player, width, height);
                } catch (NumberFormatException e) {
                    Logger.logError("MediaPlayerVideoTest", e);
                }

                try {
                    setMaxBitrate(
                            Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
                } catch (NumberFormatException e) {
                    Logger.logError("MediaPlayerVideoTest", e);
                }
                retriever.release();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    extractor = new MediaExtractor();
                    extractor.setDataSource(url);
                    // Track 0 is read whatever its kind, so the MIME type, profile and level come
                    // from the container's first track.
                    extractor.selectTrack(0);

                    MediaFormat format = extractor.getTrackFormat(0);

                    setMimeType(format.getString(MediaFormat.KEY_MIME));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // getInteger throws NullPointerException for a key the format lacks;
                            // catching it lets the level and codec steps still run.
                            setCodecProfile(format.getInteger("profile"));
                        } catch (NullPointerException e) {
                            Logger.logError("MediaPlayerVideoTest", e);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            setCodecLevel(format.getInteger("level"));
                        } catch (NullPointerException e) {
                            Logger.logError("MediaPlayerVideoTest", e);
                        }
                    }

                    // A decoder is created only to learn its name and is released straight away;
                    // nothing is decoded here.
                    MediaCodec codec = MediaCodec.createDecoderByType(getMimeType());

                    setVideoCodec(codec.getName());

                    codec.release();
                    extractor.release();
                }
            }
        } catch (RuntimeException | IOException e) {
            // Any failure after the extractor was opened releases it here; the normal path has
            // already released it above.
            Logger.logError("MediaPlayerVideoTest", e);
            if (extractor != null) extractor.release();
        }
    }

    /**
     * The start time is marked before start, so the start hook and the first frame, which onInfo
     * reports when rendering begins, come after it. A start in the wrong player state ends the test
     * via stopPlayback.
     */
    public void startLoadingTimer() {
        markStartTime();
        try {
            player.start();
            onStartVideo();
        } catch (IllegalStateException e) {
            Logger.logError("MediaPlayerVideoTest", e);
            stopPlayback();
        }
    }

    @Override
    public int getPosition() {
        // -1 when the player throws IllegalStateException for its current state.
        int position = -1;
        try {
            position = player.getCurrentPosition();
        } catch (IllegalStateException e) {
            Logger.logError("MediaPlayerVideoTest", e);
        }
        return position;
    }

    @Override
    public long getVideoDuration() {
        // getDuration gives milliseconds; -1 when the player's state rejects the call.
        long duration = -1;
        try {
            duration = player.getDuration();
        } catch (IllegalStateException e) {
            Logger.logError("MediaPlayerVideoTest", e);
        }
        return duration;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Each buffering percentage update is passed on to addNetworkType.
        addNetworkType(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is reset and released before onFinishVideo reports the end. resetFields runs
        // last, so a following onUrlFound starts with a fresh player and a cleared prepared flag.
        resetPlayer();
        releasePlayer();
        onFinishVideo();
        resetFields();
    }

    private void releasePlayer() {
        try {
            player.release();
        } catch (IllegalStateException e) {
            Logger.logError("MediaPlayerVideoTest", e);
        }
    }

    private void resetPlayer() {
        try {
            player.reset();
        } catch (IllegalStateException e) {
            Logger.logError("MediaPlayerVideoTest", e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logWarning(
                "MediaPlayerVideoTest", "onError() called with: mediaPlayer = [" + mp + "], what = [" + what + "], extra = [" + extra +
                                        "]");

        // The run ends here as an error, through handleError and onCompletion, before the callback
        // returns.
        handleError();
        onCompletion(player);

        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only first frame and buffering start and end are handled and return true; any other info
        // code returns false.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                onFirstFrame();
                return true;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                onStartBuffering();
                return true;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                onStopBuffering();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!prepared) {
            prepared = true;
            // The duration is whatever the player reports at this point, -1 if it refuses the
            // query.
            onPlayerReady(getVideoDuration());
            startLoadingTimer();
        }
    }

    private void resetFields() {
        player = new VideoMediaPlayer();
        // Clearing the holder means a later run plays muted unless setDisplay is called again.
        surfaceHolder = null;
        volume = 1.0f;
        prepared = false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        onSeekEnd();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A change is flagged only when a new positive dimension differs from a stored one that is
        // not -1. Stored 1280x720 then 1920x1080 calls onQualityChanged, but a stored -1 or a new
        // 0 does not. The new values are stored either way, 0 included.
        boolean changeIndicator = false;

        if (width > 0 && width != getVideoWidth() && getVideoWidth() != -1) {
            changeIndicator = true;
        }

        if (height > 0 && height != getVideoHeight() && getVideoHeight() != -1) {
            changeIndicator = true;
        }

        setVideoWidth(width);
        setVideoHeight(height);

        if (changeIndicator) {
            onQualityChanged(width, height);
        }
    }
}
