/*
 * play registers, for one URL, a player MediaInfo with scheduled events, metadata for the metadata
 * reader and a track for the extractor, all in Robolectric's static registries, so it must run
 * before the code under test opens that URL. One millisecond into playback, the scheduled event
 * reads the whole file over the network and adds each chunk to ReceivedBytes.received, which
 * getUidRxBytes then reports. The two shadows act only in runs that list them.
 */
package standin;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test (and start-command) helper: lets Robolectric's media player, which decodes nothing, play a
 * video that VideoSite serves. For the video's URL the player gets a length, a preparation delay, a
 * first frame, one stall and, as playback starts, a download of the file; the metadata reader and
 * the track extractor get a 1280x720 H.264 (High, level 3.1) video of 2 Mbit/s. Bytes downloaded
 * count as this app's received bytes in ReceivedBytes, the TrafficStats stand-in; a run lists it
 * and ReleasingPlayer among its shadows.
 */
public class VideoPlayback {

    @Implements(TrafficStats.class)
    public static class ReceivedBytes extends ShadowTrafficStats {
        /**
         * One counter for the whole JVM that nothing shown here resets, so only the difference
         * between two readings is meaningful.
         */
        static final AtomicLong received = new AtomicLong();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // The uid is ignored: every uid sees the same count.
            return received.get();
        }
    }

    /**
     * Robolectric's player, which forgets its completion listener when released, as a real one
     * does (so an error the measurement handles by releasing the player does not complete it
     * twice).
     */
    @Implements(MediaPlayer.class)
    public static class ReleasingPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void _release() {
            super._release();
            setOnCompletionListener(null);
        }
    }

    /**
     * @return the player's media info, to schedule more events on
     */
    public static ShadowMediaPlayer.MediaInfo play(final String url, int durationMs, int stallAtMs, int stallMs) {
        // A length of durationMs and a preparation delay of 300 ms.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 300);
        final AtomicBoolean downloaded = new AtomicBoolean();
        // Robolectric's player can run the events of the first millisecond twice; the file is read once.
        info.scheduleEventAtOffset(1, (mp, smp) -> {
            if (!downloaded.getAndSet(true)) {
                download(url);
            }
        });
        // Reports the first frame as rendered at the same 1 ms offset as the download.
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Playback pauses with buffering start at stallAtMs and resumes stallMs later: stallAtMs
        // 5000 and stallMs 2000 stall it from 5 s to 7 s of playback.
        info.scheduleBufferUnderrunAtOffset(stallAtMs, stallMs);
        // Keyed by the URL string, so the player must be given exactly this URL for the info to
        // apply.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2000000");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setInteger("profile", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        format.setInteger("level", MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        // The track carries no sample data; it only describes the format.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), format, new byte[0]);
        return info;
    }

    private static void download(String url) {
        try {
            InputStream in = new URL(url).openStream();
            // Reads in chunks of up to 8192 bytes and counts what each read returns: a 20000-byte
            // file adds at least three amounts summing to 20000.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                ReceivedBytes.received.addAndGet(read);
            }
            in.close();
        } catch (IOException e) {
            // Raised inside the player's scheduled event, so a failed download surfaces there
            // rather than being skipped.
            throw new IllegalStateException(e);
        }
    }
}
