/*
 * Checks ConfigurationManager: the bundled config it loads, a written config file taking its
 * place, defaults for keys the file leaves out, per-network latency thresholds, and how the server
 * selection method shapes the latency endpoint list. Each test writes its config through
 * StandInSetup.writeConfig, and tearDown drops it so the file does not carry over to the singleton
 * manager in the next test.
 */
package com.raltatia.datacollection.remoteconfig;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInSetup;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContext.context = context;
    }

    @After
    public void tearDown() {
        StandInSetup.dropConfig(context);
    }

    @Test
    public void loadsTheBundledConfigAndPrefersADownloadedFile() throws Exception {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        manager.loadConfig();
        assertEquals(1, manager.getConfiguration().getMetaId());
        assertEquals("http://speedtest.example/download", manager.getDownloadEndpoints().get(0).getEndpoint());

        // The getters return the written file's metaId 7 and num_pings 9 without another
        // loadConfig call.
        StandInSetup.writeConfig(context, "{\"content\":{\"metaId\":7,\"config\":{\"speedtest\":{\"num_pings\":9}}}}");
        assertEquals(7, manager.getConfiguration().getMetaId());
        assertEquals(9, manager.getConfiguration().getNumPings());
    }

    @Test
    public void missingKeysFallBackToDefaultsAndThresholdsFollowTheGeneration() throws Exception {
        StandInSetup.writeConfig(context, "{\"content\":{\"config\":{\"speedtest\":{\"test_config\":"
                + "{\"server_selection_latency_threshold_4g\":33}}}}}");
        ConfigSettings config = ConfigurationManager.getInstance().getConfiguration();
        // The file sets only the 4G threshold, so metaId -999, 4 download threads and a 15000 core
        // period are defaults. LTE gets the 33 from the file, while GPRS, UMTS and unknown
        // networks keep their own defaults of 415, 95 and 90.
        assertEquals(-999, config.getMetaId());
        assertEquals(4, config.getDownloadThreads());
        assertEquals(15000, config.getCorePeriodStandard());
        assertEquals(33, config.getLatencyThreshold(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(415, config.getLatencyThreshold(TelephonyManager.NETWORK_TYPE_GPRS));
        assertEquals(95, config.getLatencyThreshold(TelephonyManager.NETWORK_TYPE_UMTS));
        assertEquals(90, config.getLatencyThreshold(TelephonyManager.NETWORK_TYPE_UNKNOWN));
    }

    @Test
    public void maxLatencyThresholdCapsLatencyServersToLeaveRoomForDownloadServers() throws Exception {
        // Four latency servers and two download servers.
        String servers = "\"latency_servers\":[" + server("l1") + "," + server("l2") + "," + server("l3") + ","
                + server("l4") + "],\"download_servers\":[" + server("d1") + "," + server("d2") + "]";
        StandInSetup.writeConfig(context, "{\"content\":{\"config\":{\"speedtest\":{\"test_config\":{"
                + "\"server_selection_method\":\"max_latency_threshold\"," + servers + "}}}}}");
        ConfigurationManager manager = ConfigurationManager.getInstance();
        assertEquals(ConfigurationManager.ServerSelectionMethod.MAX_LATENCY_THRESHOLD, manager.getServerSelectionMethod());
        // With max_latency_threshold, l4 is left out, so three latency endpoints are followed by
        // both download endpoints.
        assertEquals("[l1, l2, l3, d1, d2]", manager.getLatencyEndpointNames().toString());

        StandInSetup.writeConfig(context, "{\"content\":{\"config\":{\"speedtest\":{\"test_config\":{"
                + "\"server_selection_method\":\"other\"," + servers + "}}}}}");
        // An unrecognised method name maps to UNKNOWN, and every latency endpoint is kept.
        assertEquals(ConfigurationManager.ServerSelectionMethod.UNKNOWN, manager.getServerSelectionMethod());
        assertEquals("[l1, l2, l3, l4, d1, d2]", manager.getLatencyEndpointNames().toString());
    }

    private static String server(String endpoint) {
        return "{\"name\":\"" + endpoint + "\",\"endpoint\":\"" + endpoint + "\"}";
    }
}
