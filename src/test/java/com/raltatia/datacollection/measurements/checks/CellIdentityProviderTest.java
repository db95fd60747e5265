package com.raltatia.datacollection.measurements.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CellIdentityProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void fillsTheWifiColumnsFromTheConnection() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("01:02:03:04:05:06");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifiManager).setConnectionInfo(info);
        ScanResult other = new ScanResult();
        other.BSSID = "0a:0b:0c:0d:0e:0f";
        other.capabilities = "[ESS]";
        ScanResult own = new ScanResult();
        own.BSSID = "01:02:03:04:05:06";
        own.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifiManager).setScanResults(Arrays.asList(other, own));

        ContentValues values = new CellIdentityProvider(context).toContentValues(new ContentValues());

        assertEquals("home", values.getAsString("WF_SSID"));
        assertEquals("01:02:03:04:05:06", values.getAsString("WF_BSSID"));
        // WifiInfo's int address holds the first octet in the lowest byte
        assertEquals(Integer.valueOf(20 << 24 | 1 << 16 | 168 << 8 | 192), values.getAsInteger("WF_IP"));
        assertEquals("[WPA2-PSK-CCMP][ESS]", values.getAsString("WF_CAPABILITIES"));
        assertEquals("ssid", CellIdentityProvider.MeasurementKey.WF_SSID.getKey());
    }

    @Test
    public void hasNoValuesWithoutAWifiConnection() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        shadowOf(wifiManager).setConnectionInfo(info);

        assertNull(new CellIdentityProvider(context).getValue(CellIdentityProvider.MeasurementKey.WF_SSID));
    }
}
