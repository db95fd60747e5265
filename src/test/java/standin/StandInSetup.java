/*
 * pointSpeedTestAt builds the config text from fixed speed-test settings and server entries made
 * by server(), then writeConfig stores it and has ConfigurationManager reload, so the new
 * endpoints take effect from the next run. dropConfig undoes both steps for the next test. await
 * is meant for after a run starts: it polls on the calling thread and keeps SystemClock in step
 * with the wall clock.
 */
package standin;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: points the speed test's latency, download and upload endpoints at a StandInServer
 * through files/default_config.json, with phases of about a second, and waits for a run while
 * moving Robolectric's SystemClock (which the speed test times transfers with) on with real time.
 */
public class StandInSetup {

    public static void pointSpeedTestAt(Context context, String baseUrl) throws Exception {
        // With no extra sections, the config holds only the speedtest section.
        pointSpeedTestAt(context, baseUrl, "");
    }

    /**
     * @param sections more sections of the config, each followed by a comma
     */
    public static void pointSpeedTestAt(Context context, String baseUrl, String sections) throws Exception {
        AppContext.context = context;
        // As on a device, the data SIM's TelephonyManager exists (Robolectric only has the default one).
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registers the default TelephonyManager as the one for the default data subscription ID,
        // so a lookup by that ID finds a manager.
        Shadows.shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), telephonyManager);
        // Sections are spliced in just before "speedtest", hence the trailing comma: sections
        // "\"x\":{}," gives {"x":{},"speedtest":{...}}. Nothing is escaped, so baseUrl and
        // sections must not contain a double quote. For baseUrl B, the latency servers are
        // B/akamaized/latency and B/cloudfront/latency, there is one download server, B/download,
        // and the upload servers are B/akamai/upload and B/cloudfront/upload.
        String json = "{\"content\":{\"config\":{" + sections + "\"speedtest\":{"
                + "\"ping_timeout\":1000,\"num_pings\":3,\"ping_wait_time\":20,\"ping_max_duration\":2000,"
                + "\"download_threads\":3,\"upload_threads\":2,\"download_timeout\":1000,\"upload_timeout\":1000,"
                + "\"download_duration_fg\":1000,\"upload_duration_fg\":1000,"
                + "\"download_duration_bg\":400,\"upload_duration_bg\":400,"
                + "\"test_config\":{\"server_selection_method\":\"max_latency_threshold\","
                + "\"server_selection_latency_threshold\":100,"
                + "\"latency_servers\":[" + server("akamai", baseUrl + "/akamaized/latency") + ","
                + server("cloudfront", baseUrl + "/cloudfront/latency") + "],"
                + "\"download_servers\":[" + server("download", baseUrl + "/download") + "],"
                + "\"upload_servers\":[" + server("akamai", baseUrl + "/akamai/upload") + ","
                + server("cloudfront", baseUrl + "/cloudfront/upload") + "]}}}}}";
        writeConfig(context, json);
    }

    /**
     * Writes files/default_config.json, the config ConfigurationManager prefers over the bundled
     * one, and loads it.
     */
    public static void writeConfig(Context context, String json) throws Exception {
        // MODE_PRIVATE replaces any earlier file, so the last config written wins.
        FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE);
        out.write(json.getBytes("UTF-8"));
        // Closed before loadConfig so that the whole text is on disk when it is read.
        out.close();
        ConfigurationManager.getInstance().loadConfig();
    }

    /**
     * Removes files/default_config.json and loads the bundled config again.
     */
    public static void dropConfig(Context context) {
        // Deleting a file that is not there just returns false, so calling this twice does no
        // harm.
        context.deleteFile("default_config.json");
        ConfigurationManager.getInstance().loadConfig();
    }

    private static String server(String name, String endpoint) {
        // Name and endpoint go in unescaped, like the rest of the config text.
        return "{\"name\":\"" + name + "\",\"endpoint\":\"" + endpoint + "\"}";
    }

    /**
     * True once done returns true, false after timeoutMs.
     */
    public static boolean await(Callable<Boolean> done, long timeoutMs) throws Exception {
        // If done is already true, this returns at once without sleeping or moving the clock.
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (!done.call()) {
            Thread.sleep(2);
            long now = System.currentTimeMillis();
            // The timeout is checked before the clock moves, so the last slice of real time is
            // never added; with timeoutMs 0 and done false, one 2 ms sleep passes and the result
            // is false.
            if (now > end) {
                return false;
            }
            // Moves SystemClock by the real time since the last step: if 3 ms passed, code timing
            // transfers with SystemClock also sees 3 ms.
            ShadowSystemClock.advanceBy(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
        return true;
    }
}
