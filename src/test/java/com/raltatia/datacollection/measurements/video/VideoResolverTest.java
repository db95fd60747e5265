/*
 * Checks that YouTubeResourceGetter and FacebookVideoResolver turn a quality and a video id into
 * the playback URL served by a local site, or else call onFailure. serveVideoSites builds the site
 * with clip1 and stores its info and page URLs in the preferences, and VideoMeasurementTest reuses
 * it. Each assertion reads the callback right after getResource returns, so the tests rely on the
 * lookup answering before it returns.
 */
package com.raltatia.datacollection.measurements.video;

import static org.junit.Assert.assertEquals;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;
import standin.VideoSite;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoResolverTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = serveVideoSites();
    }

    /**
     * Starts a server with both video sites, the video clip1 on them, and points the resolvers at it.
     */
    public static StandInServer serveVideoSites() throws Exception {
        StandInServer server = new StandInServer().start();
        VideoSite site = new VideoSite(server).addVideo("clip1");
        AppContext.context = RuntimeEnvironment.getApplication();
        PreferenceManager.getInstance().putString("video_info_url", site.getVideoInfoUrl());
        PreferenceManager.getInstance().putString("video_page_url", site.getVideoPageUrl());
        return server;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The URL the lookup hands on, or "failure".
     */
    private static class Found implements VideoResourceCallback {
        /**
         * Stays null if getResource returns without calling either method.
         */
        String url;

        @Override
        public void onSuccess(String resourceUrl) {
            url = resourceUrl;
        }

        @Override
        public void onFailure() {
            url = "failure";
        }
    }

    private String youTube(String quality, String id) {
        Found found = new Found();
        new YouTubeResourceGetter(quality).getResource(id, found);
        return found.url;
    }

    private String facebook(String quality, String id) {
        Found found = new Found();
        new FacebookVideoResolver(quality).getResource(id, found);
        return found.url;
    }

    @Test
    public void youTubeInfoResolvesToTheFormatOfTheQuality() {
        // HD_720 picks the hd720 mp4 format (itag 22) and SD_240 the small 3gpp one (itag 36),
        // while an id the site lacks fails.
        assertEquals(server.getUrl() + "/videoplayback?id=clip1&itag=22&quality=hd720&type=video/mp4", youTube("HD_720", "clip1"));
        assertEquals(server.getUrl() + "/videoplayback?id=clip1&itag=36&quality=small&type=video/3gpp", youTube("SD_240", "clip1"));
        assertEquals("failure", youTube("HD_720", "unknown"));
    }

    @Test
    public void youTubeInfoLeftWithAStrayPercentSignIsAFailure() {
        // "%25" decodes once to a '%' that no two hex digits follow.
        server.addHandler("/percent_info", exchange -> {
            byte[] body = "status=fail&reason=100%25+unavailable".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Points the info lookup at the handler above, so the only answer it can get is that body.
        PreferenceManager.getInstance().putString("video_info_url", server.getUrl() + "/percent_info?video_id=%s");
        assertEquals("failure", youTube("HD_720", "clip1"));
    }

    @Test
    public void facebookPageResolvesToTheSourceOfTheQuality() {
        // HD maps to the hd source and SD_360 to the sd source, and an unknown id fails.
        assertEquals(server.getUrl() + "/videoplayback?id=clip1&quality=hd&mime=video/mp4", facebook("HD", "clip1"));
        assertEquals(server.getUrl() + "/videoplayback?id=clip1&quality=sd&mime=video/mp4", facebook("SD_360", "clip1"));
        assertEquals("failure", facebook("HD", "unknown"));
    }
}
