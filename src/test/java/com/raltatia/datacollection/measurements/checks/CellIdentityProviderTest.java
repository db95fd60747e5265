/*
 * Checks that the provider reports no Wi-Fi SSID when the Wi-Fi manager's connection info has no
 * network.
 */
package com.raltatia.datacollection.measurements.checks;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi columns of a connection: BackgroundMeasurementsTest.wifiRunStoresTheConnection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CellIdentityProviderTest {

    @Test
    public void hasNoValuesWithoutAWifiConnection() {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A network id of -1 is how WifiInfo marks that no network is connected.
        shadowOf(info).setNetworkId(-1);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // With no connection the SSID value is null rather than an empty or placeholder string.
        assertNull(new CellIdentityProvider(context).getValue(CellIdentityProvider.MeasurementKey.WF_SSID));
    }
}
