package com.raltatia.datacollection.remoteconfig;

import static org.junit.Assert.assertEquals;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.credentials.CredentialsDecoder;
import com.raltatia.datacollection.credentials.CredentialsManager;
import com.raltatia.datacollection.helpers.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigDownloaderTest {

    /** The bundled logo holds no credentials, so the download fails as -1 before any request. */
    @Test
    public void withoutCredentialsTheDownloadFailsBeforeItIsSent() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        final AtomicInteger requests = new AtomicInteger();
        StandInServer server = new StandInServer().start();
        server.addHandler("/config", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            PreferenceManager.getInstance().putString2("config_url", server.getUrl() + "/config/");
            PreferenceManager.getInstance().clearConfigDownloadTime();
            final List<Integer> statuses = new ArrayList<Integer>();
            new RemoteConfigDownloader(AppContext.context, CredentialsManager.getInstance(new CredentialsDecoder()),
                    new NetworkConfigurationImpl(), status -> statuses.add(status)).doInBackground();

            assertEquals("[-1]", statuses.toString());
            assertEquals(0, requests.get());
        } finally {
            server.stop();
        }
    }
}
