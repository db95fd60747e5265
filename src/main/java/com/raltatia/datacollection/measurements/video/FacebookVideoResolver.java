/*
 * Resolves a video id to a playable MP4 URL by fetching the video page over OkHttp and scanning
 * its text. The constructor folds the quality name into SD or HD, which picks the key that must
 * appear just before an accepted URL. getResource runs the chain synchronously on the calling
 * thread: connectivity check, page fetch, text scan and a reachability probe of each candidate. It
 * then calls onSuccess or onFailure.
 */
package com.raltatia.datacollection.measurements.video;

import android.text.TextUtils;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.HttpStatusChecker;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.NetworkInfoProvider;
import com.raltatia.datacollection.helpers.PreferenceManager;

import java.io.IOException;

public class FacebookVideoResolver
{
    /**
     * Set once by the constructor; its lookup key is what findPlayableUrl looks for in the text
     * preceding each candidate URL.
     */
    private VideoQuality quality;

    public FacebookVideoResolver(String quality)
    {
        // Names starting with SD fold to SD; the HD names and any unrecognised name fall to HD.
        // Switching on a null String throws NullPointerException.
        switch (quality)
        {
            case "SD_144":
            case "SD_240":
            case "SD_360":
            case "SD_480":
            case "SD":
                this.quality = VideoQuality.SD;
                break;

            case "HD_4K":
            case "HD_1080":
            case "HD_720":
            case "HD":
            default:
                this.quality = VideoQuality.HD;
        }
    }

    public void getResource(String id, VideoResourceCallback callback) {
        Logger.log("FacebookResourceGetter", "Video getResource()", id, "[" + id + "]f");
        String url = extractVideoUrl(id);

        // Every step below signals failure with an empty string, so onFailure covers being
        // offline, an empty page, or no reachable matching URL.
        if (!TextUtils.isEmpty(url))
        {
            callback.onSuccess(url);
        }
        else
        {
            callback.onFailure();
        }
    }

    private String extractVideoUrl(String id)
    {
        NetworkInfoProvider network = NetworkInfoProvider.getInstance(AppContext.context);
        if (!network.isConnected()) return "";

        String pageContent = fetchPage(id);

        if (pageContent == null || pageContent.isEmpty()) return "";

        return findPlayableUrl(pageContent);
    }

    private String findPlayableUrl(String pageContent)
    {
        // Splitting on "http" makes each piece the text that followed one occurrence, so a URL's
        // body starts a piece and the text just before that URL ends the previous piece.
        String[] lines = pageContent.split("http");
        String lineBefore = "";

        for (String line : lines)
        {
            // A piece counts as a candidate when it contains both "mp4" and "video" anywhere, not
            // only inside its URL part.
            if (!isVideoUrl(line))
            {
                lineBefore = line;
                continue;
            }

            if (!matchesQuality(lineBefore))
            {
                lineBefore = line;
                continue;
            }

            String[] urlSplit = line.split("\"");
            String url = "http" + (urlSplit[0]);
            // Candidates are probed in page order; the first reachable one is returned and an
            // unreachable one is passed over.
            boolean playable = HttpStatusChecker.getInstance().isReachable(url);

            if (playable)
            {
                Logger.log("FacebookResourceGetter", "facebook url: ", quality.name() + " = [" + url + "]");
                return url;
            }

            // lineBefore is moved on for every piece not returned, so it is always the piece
            // directly before the current one.
            lineBefore = line;
        }

        return "";
    }

    private String fetchPage(String id)
    {
        String pageContent = "";

        // An empty id sends no request and yields an empty page.
        if (!id.isEmpty())
        {
            OkHttpClient client = new OkHttpClient();
            // The id is formatted into the page URL template from PreferenceManager, and a fixed
            // User-Agent header is sent with the request.
            Request request = new Request.Builder()
                    .url(String.format(PreferenceManager.getInstance().getVideoPageUrl(), id))
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.71 Safari/537.36 Edge/12.0")
                    .build();
            ResponseBody response = null;

            try
            {
                // execute blocks until the response arrives and the whole body is read into one
                // string. An IOException is logged and leaves the empty page; the finally closes
                // the body either way.
                response = client.newCall(request).execute().body();

                pageContent = response.string();
            }
            catch (IOException e)
            {
                Logger.logError("FacebookResourceGetter", e, "IOException");
            }
            finally
            {
                if (response != null)
                {
                    response.close();
                }
            }
        }

        return pageContent;
    }

    private boolean isVideoUrl(String line)
    {
        return line != null && line.contains("mp4") && line.contains("video");
    }

    private boolean matchesQuality(String lineBefore)
    {
        return lineBefore != null && lineBefore.contains(quality.getLookupKey());
    }

    enum VideoQuality
    {
        /**
         * Each constant carries the key searched for in the text that precedes a candidate URL.
         */
        SD("sd_src_no_ratelimit"), HD("hd_src_no_ratelimit");
        private String lookupKey;

        VideoQuality(String quality) {
            this.lookupKey = quality;
        }

        public String getLookupKey() {
            return lookupKey;
        }
    }
}
