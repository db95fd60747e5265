/*
 * Stores a speed row the way a finished measurement writes its connection and location columns,
 * then checks what SpeedTestResult reads back. A second test checks which of the five latency
 * slots the displayed latency comes from.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.accounting.VersionInfo;
import com.raltatia.datacollection.measurements.checks.CellIdentityProvider;
import com.raltatia.datacollection.measurements.checks.LocationHelper;
import com.raltatia.datacollection.measurements.checks.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.checks.PublicIpProvider;
import com.raltatia.datacollection.measurements.checks.ServiceStateProvider;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;

@RunWith(RobolectricTestRunner.class)
public class SpeedDatabaseTest {

    @Test
    public void theConnectionAndLocationOfAStoredRowAreReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The active network is set to connected Wi-Fi, and the WifiInfo below supplies its SSID,
        // network id and address for the network components to read.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("office");
        shadowOf(wifiInfo).setNetworkId(1);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("10.0.0.5"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Saves the location that LocationHelper.readFromPreferences loads below.
        StoredResults.storeLocation(51.5, -0.12);

        // The connection and location columns a speed record writes, as insertMeasurement stores them
        ContentValues values = VersionInfo.toContentValues(new ContentValues());
        MeasurementComponent[] components = {new PhoneStateProvider(), LocationHelper.readFromPreferences(),
                new ServiceStateProvider(context), new PublicIpProvider(), new CellIdentityProvider(context),
                new NetworkInfoProvider((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))};
        for (MeasurementComponent component : components) {
            component.toContentValues(values);
        }
        SpeedDatabase speedDatabase = SpeedDatabase.getInstance();
        long id = speedDatabase.getDatabase().insert("speed", null, values);

        SpeedTestResult result = speedDatabase.getById(id);
        // For Wi-Fi, the display name is the SSID that was set above.
        assertEquals("office", result.getDisplayName());
        assertEquals("10.0.0.5", result.getWifiIp());
        assertEquals(ConnectivityManager.TYPE_WIFI, result.getConnectionType());
        assertEquals(51.5, result.getLatitude(), 1e-9);
        assertEquals(-0.12, result.getLongitude(), 1e-9);
    }

    @Test
    public void displayedLatencyIsTheLowestOfTheHostsThatAnswered() {
        ContentValues values = new ContentValues();
        // Slot 0 failed (-1), slots 3 and 4 had no host (stored as "").
        values.put("SP_HTTP_LAT_0_MEDIAN", -1f);
        values.put("SP_HTTP_LAT_1_MEDIAN", 40f);
        values.put("SP_HTTP_LAT_2_MEDIAN", 25f);
        values.put("SP_HTTP_LAT_3_MEDIAN", "");
        values.put("SP_HTTP_LAT_4_MEDIAN", "");
        long id = SpeedDatabase.getInstance().getDatabase().insert("speed", null, values);

        assertEquals(25, SpeedDatabase.getInstance().getById(id).getMedianLatency());
    }
}
