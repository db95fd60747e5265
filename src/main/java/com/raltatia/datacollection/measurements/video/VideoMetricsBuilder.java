/*
 * Derives summary metrics from a finished VideoSample into a VideoFullInfo: initial buffer time,
 * stalling ratio, play duration, bitrate, a codec code, a codec profile and a resolution class. A
 * number that cannot be computed gets -1, an unknown codec name gets code 0 and an unknown profile
 * gets 1. measure also stores the result on the sample; createRecord only builds and returns it.
 */
package com.raltatia.datacollection.measurements.video;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.video.info.VideoFullInfo;

public class VideoMetricsBuilder
{
    /**
     * Lazily created singleton; the builder has no fields of its own beyond this, so one instance
     * serves every sample.
     */
    private static VideoMetricsBuilder instance;

    public static VideoMetricsBuilder getInstance()
    {
        if (instance == null)
        {
            instance = new VideoMetricsBuilder();
        }
        return instance;
    }

    public VideoFullInfo measure(VideoSample sample)
    {
        VideoFullInfo fullInfo = createRecord(sample);

        // measure hands the result to the sample via setVideoFullInfo; createRecord alone leaves
        // the sample untouched.
        sample.setVideoFullInfo(fullInfo);

        return fullInfo;
    }

    public VideoFullInfo createRecord(VideoSample sample)
    {
        VideoFullInfo record = new VideoFullInfo();
        //initialBufferLengthSeconds
        double initialBufferTime = sample.getTimeToPlayerReady() + sample.getTimeToFirstFrame();
        // The sum is divided by 1000, e.g. 800 + 1200 gives 2.0; a negative sum gives -1.
        record.setInitialBufferTime(initialBufferTime >= 0 ? initialBufferTime / 1000 : -1);

        //stallingRatio
        double videoLength = sample.getPlayingTime();
        // E.g. 500 of stalling over 10000 of playing gives 0.05. Zero or negative playing time
        // gives -1 here and for the play duration below.
        record.setStallingRatio(videoLength > 0 ? (sample.getStallingTime() / videoLength) : -1);

        //videoPlayDuration
        record.setVideoPlayDuration(videoLength > 0 ? videoLength / 1000 : -1);

        //videoBitrate
        double avgBitrate = sample.getAverageBitrate();
        // E.g. an average of 2500000 gives 2500; zero or negative gives -1.
        record.setVideoBitrate(avgBitrate > 0 ? avgBitrate / 1000 : -1);

        //videoCode
        String codecName = sample.getCodecName();
        // Tested in this order on the upper-cased name: H263 gives 3, HEVC 1, MP4 4, VP9 2. A name
        // with none of them, or a null or empty name, gives 0, so a name containing "hevc" gives
        // 1.
        if (codecName != null && !codecName.isEmpty())
        {
            codecName = codecName.toUpperCase();
            if (codecName.contains("H263"))
            {
                record.setVideoCode(3);
            }
            else if (codecName.contains("HEVC"))
            {
                record.setVideoCode(1);
            }
            else if (codecName.contains("MP4"))
            {
                record.setVideoCode(4);
            }
            else if (codecName.contains("VP9"))
            {
                record.setVideoCode(2);
            }
            else
            {
                record.setVideoCode(0);
            }
        }
        else
        {
            record.setVideoCode(0);
        }

        //videoCodeProfile
        record.setVideoCodeProfile(getCodecType(sample));

        //videoResolution
        int videoResolution = -1;
        int videoHeight = sample.getVideoHeight();
        // Heights under 360, an unknown height of 0 or less included, map to 0 and heights over
        // 3840 map to 5. Otherwise exact heights 360, 480, 720, 1080, 2048 and 3840 map to 0
        // through 5, and any other height, e.g. 1440, maps to 2.
        if (videoHeight < 360)
        {
            videoResolution = 0;
        }
        else if (videoHeight > 3840)
        {
            videoResolution = 5;
        }

        if (videoResolution == -1)
        {
            switch (videoHeight)
            {
                case 360:
                    videoResolution = 0;
                    break;
                case 480:
                    videoResolution = 1;
                    break;
                case 720:
                    videoResolution = 2;
                    break;
                case 1080:
                    videoResolution = 3;
                    break;
                case 2048:
                    videoResolution = 4;
                    break;
                case 3840:
                    videoResolution = 5;
                    break;
                default:
                    videoResolution = 2;
                    break;
            }
        }
        record.setVideoResolution(videoResolution);
        return record;
    }

    /**
     * Maps MIME type and profile to a profile code that starts at 1. VP9 gives 2, AVC baseline 0,
     * AVC main 1, any other AVC profile 2 and H263 baseline 0. Every other case stays 1, including
     * HEVC, VP8, MPEG4, any other H263 profile, and an unknown, null or empty MIME type.
     */
    private int getCodecType(VideoSample sample)
    {
        String codecMime = sample.getMimeType();
        int codecProfile = 1;

        if (codecMime != null && !codecMime.isEmpty())
        {
            // The null check above is needed because switching on a null String throws
            // NullPointerException.
            switch (codecMime)
            {
                //VP8
                case MediaFormat.MIMETYPE_VIDEO_VP8:
                    switch (sample.getCodecProfile())
                    {
                        case MediaCodecInfo.CodecProfileLevel.VP8ProfileMain:
                            codecProfile = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                //VP9
                case MediaFormat.MIMETYPE_VIDEO_VP9:
                    codecProfile = 2;
                    break;
                //H263
                case MediaFormat.MIMETYPE_VIDEO_H263:
                    if (sample.getCodecProfile() == MediaCodecInfo.CodecProfileLevel.H263ProfileBaseline)
                    {
                        codecProfile = 0;
                    }
                    break;
                //H264
                case MediaFormat.MIMETYPE_VIDEO_AVC:
                    switch (sample.getCodecProfile())
                    {
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                            codecProfile = 0;
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                            codecProfile = 1;
                            break;
                        default:
                            codecProfile = 2;
                            break;
                    }
                    break;
                //HEVC
                case MediaFormat.MIMETYPE_VIDEO_HEVC:
                    break;
                //MP4
                case MediaFormat.MIMETYPE_VIDEO_MPEG4:
                    switch (sample.getCodecProfile())
                    {
                        case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileMain:
                            codecProfile = 1;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        return codecProfile;
    }
}
