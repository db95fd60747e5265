/*
 * Checks RemoteConfigDownloader by calling doInBackground directly and collecting every status it
 * reports in statuses. answeredWith overrides executeRequest, so a test controls the response
 * without any network. The first test instead uses an unmodified downloader against a local
 * server, to show that no request goes out. setUp clears the stored download time before each
 * test, and tearDown restores the default locale that the last test changes.
 */
package com.raltatia.datacollection.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.credentials.CredentialsDecoder;
import com.raltatia.datacollection.credentials.CredentialsManager;
import com.raltatia.datacollection.helpers.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import meteor.test.and.grade.internet.connection.speed.storage.StoredResults;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigDownloaderTest {

    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();
    private final List<Integer> statuses = new ArrayList<Integer>();

    @Before
    public void setUp() {
        AppContext.context = RuntimeEnvironment.getApplication();
        PreferenceManager.getInstance().clearConfigDownloadTime();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * A downloader whose request gets the given answer from the server.
     */
    private RemoteConfigDownloader answeredWith(final Response answer) {
        // executeRequest is package-private, which lets this anonymous subclass in the same
        // package replace it.
        return new RemoteConfigDownloader(AppContext.context, CredentialsManager.getInstance(new CredentialsDecoder()),
                new NetworkConfigurationImpl(), status -> statuses.add(status)) {
            @Override
            Response executeRequest() {
                return answer;
            }
        };
    }

    /** The bundled logo holds no credentials, so the download fails as -1 before any request. */
    @Test
    public void withoutCredentialsTheDownloadFailsBeforeItIsSent() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        StandInServer server = new StandInServer().start();
        // Counts hits on /config, so the test can show the downloader never reaches it.
        server.addHandler("/config", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            // The config URL points at this server, so any request would be counted.
            PreferenceManager.getInstance().putString("config_url", server.getUrl() + "/config/");
            new RemoteConfigDownloader(AppContext.context, CredentialsManager.getInstance(new CredentialsDecoder()),
                    new NetworkConfigurationImpl(), status -> statuses.add(status)).doInBackground();

            // A single -1 status and zero requests show that the failure came before anything was
            // sent.
            assertEquals("[-1]", statuses.toString());
            assertEquals(0, requests.get());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anAnswerThatIsNoSuccessIsClosed() {
        final AtomicBoolean closed = new AtomicBoolean();
        // A body that records whether close was called; its source is an empty buffer.
        ResponseBody body = new ResponseBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public long contentLength() {
                return 0;
            }

            @Override
            public BufferedSource source() {
                return new Buffer();
            }

            @Override
            public void close() {
                closed.set(true);
            }
        };
        // A 503 answer built with no network; the downloader must report -1 and close its body.
        answeredWith(new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/config/").build())
                .protocol(Protocol.HTTP_1_1).code(503).message("Service Unavailable").body(body).build()).doInBackground();

        assertEquals("[-1]", statuses.toString());
        assertTrue(closed.get());
    }

    @Test
    public void coordinatesGoWithADotWhateverTheLocale() {
        // The German locale formats decimals with a comma, so formatting that depended on the
        // default locale would change the query values.
        Locale.setDefault(Locale.GERMANY);
        StoredResults.storeLocation(51.507351, -0.127758);

        // buildConfigUrl is private, so reflection calls it; answeredWith(null) is enough because
        // no request is made.
        HttpUrl url = ReflectionHelpers.callInstanceMethod(answeredWith(null), "buildConfigUrl");
        // Coordinates are written with four decimals: 51.507351 rounds to 51.5074 and -0.127758 to
        // -0.1278.
        assertEquals("51.5074", url.queryParameter("latitude"));
        assertEquals("-0.1278", url.queryParameter("longitude"));
    }
}
