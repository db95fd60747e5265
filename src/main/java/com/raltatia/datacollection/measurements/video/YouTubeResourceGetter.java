/*
 * Finds a playable stream URL for a YouTube video ID in a chosen format. The constructor maps a
 * quality name to a format. getResource() checks connectivity, fetches the video-info text from a
 * URL template stored in preferences, decodes it up to three times, splits it at each "http" and
 * picks the first googlevideo URL that matches the format, does not contain "videogoodput" and
 * passes a reachability check. The result goes to onSuccess, or onFailure when no URL is found.
 */
package com.raltatia.datacollection.measurements.video;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.text.TextUtils;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.HttpStatusChecker;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.NetworkInfoProvider;
import com.raltatia.datacollection.helpers.PreferenceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * YouTube ID extractor & <link>VideoResourceCallback callback</link> caller.
 * The lookup runs on the calling thread and blocks it.
 */
public class YouTubeResourceGetter {
    private static final String TAG = "YouTubeResourceGetter";

    /**
     * Each format pairs a quality token and a MIME type, and a URL must contain both to be chosen.
     */
    enum VideoFormat {HD720_MP4("hd720", "video/mp4"),
        MEDIUM_MP4("medium", "video/mp4"),
        MEDIUM_WEBM("medium", "video/webm"),
        SMALL_3GPP("small", "video/3gpp");

        private String value;
        private String mimeType;

        VideoFormat(String value, String mimeType) {
            this.value = value;
            this.mimeType = mimeType;
        }

        public String getValue() {
            return value;
        }

        public String getMimeType() {
            return mimeType;
        }
    }


    private VideoFormat format;

    public YouTubeResourceGetter(String videoQuality) {
        // The switch on a String needs a non-null quality. The default is grouped with the HD
        // names, so any unknown name, such as "LOW", gets HD720_MP4.
        switch (videoQuality) {
            case "HD":
            case "HD_1080":
            case "HD_4K":
            case "HD_720":
            default:
                format = VideoFormat.HD720_MP4;
                break;
            case "SD":
            case "SD_360":
            case "SD_480":
                format = VideoFormat.MEDIUM_MP4;
                break;
            case "SD_240":
            case "SD_144":
                format = VideoFormat.SMALL_3GPP;
                break;
        }
    }

    /**
     * Fetches YouTube resource for a given videoId.
     *
     * @param videoId  The unique identifier of YouTube video.
     * @param callback VideoResourceCallback callback function. Will call onSuccess or
     *                       onFailure method.
     */
    public void getResource(String videoId, VideoResourceCallback callback) {
        Logger.log(TAG, "Video getResource() videoId ", "[" + videoId + "]");
        final String videoUrl = resolveResourceUrl(videoId);

        // An empty result from any step, such as no connection, an empty ID or no matching URL,
        // ends in onFailure().
        if (!TextUtils.isEmpty(videoUrl)) callback.onSuccess(videoUrl);
        else callback.onFailure();
    }

    private String resolveResourceUrl(String videoId) {
        if (!NetworkInfoProvider.getInstance(AppContext.context).isConnected()) return "";

        final String videoInfo = fetchVideoInfo(videoId);

        if (videoInfo == null || videoInfo.isEmpty()) return "";
        else return pickPlayableUrl(videoInfo);
    }

    private String pickPlayableUrl(final String videoInfo) {
        // Splitting at "http" removes that prefix from every piece, so the code below adds it
        // back.
        String[] URLs = videoInfo.split("http");
        for (String url : URLs) {
            if (isGoogleVideoUrl(url)) {
                // Only the text before the first ';' is kept, so parameters that follow a
                // semicolon are dropped from the URL.
                String validUrl = "http" + url.split(";")[0];
                // The string checks come first and && short-circuits, so the network reachability
                // check runs only for URLs that already match.
                if (!isVideoGoodput(validUrl) && matchesFormat(validUrl) && HttpStatusChecker.getInstance().isReachable(validUrl))
                    return validUrl;
            }
        }
        return "";
    }

    private String fetchVideoInfo(String videoId) {
        if (videoId == null || videoId.isEmpty()) return "";
        String videoInfo = "";

        final OkHttpClient client = new OkHttpClient();
        // The template from preferences has the video ID inserted by String.format, and the
        // request carries a browser User-Agent header.
        final Request request = new Request.Builder()
                .url(String.format(PreferenceManager.getInstance().getVideoInfoUrl(), videoId))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.71 Safari/537.36 Edge/12.0")
                .build();

        ResponseBody httpResponse = null;
        try {
            httpResponse = client.newCall(request).execute().body();
            // An IOException leaves videoInfo empty, which resolveResourceUrl() treats as no
            // result.
            videoInfo = decodeUntilStable(httpResponse.string(), "UTF-8");
        } catch (IOException e) {
            Logger.logError(TAG, e, "IOException ");
        } finally {
            if (httpResponse != null) httpResponse.close();
        }

        return videoInfo;
    }

    private String decodeUntilStable(final String url, final String enc) {
        String currentUrl = url;
        int countDecoding = 0;
        StringBuilder sb = new StringBuilder(currentUrl);
        // Decodes three times, whether or not the text changes. This undoes up to three levels of
        // URL encoding, for example "%252F" becomes "%2F" and then "/". Text that a level has left
        // with a '%' not followed by two hex digits is no longer encoded and is returned as is.
        while (countDecoding < 3) {
            try {
                final String previousUrl = sb.toString();
                currentUrl = URLDecoder.decode(previousUrl, enc);
                sb.setLength(0);
                sb.trimToSize();
                sb.append(currentUrl);
                countDecoding++;
            } catch (UnsupportedEncodingException unexpectedException) {
                // An unsupported encoding returns the original input, undecoded.
                return url;
            } catch (IllegalArgumentException notEncoded) {
                return currentUrl;
            }
        }
        return currentUrl;
    }

    private boolean isVideoGoodput(String url) {
        return url.contains("videogoodput");
    }

    private boolean isGoogleVideoUrl(String url) {
        return url != null && url.contains("://") && url.contains("googlevideo");
    }

    private boolean matchesFormat(String url) {
        // For HD720_MP4 a URL must contain both "video/mp4" and "hd720".
        return url.contains(format.getMimeType()) && url.contains(format.getValue());
    }
}
