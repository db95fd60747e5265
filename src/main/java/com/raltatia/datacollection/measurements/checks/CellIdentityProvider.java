/*
 * Reads the current Wi-Fi connection once, in the constructor, into a map keyed by MeasurementKey,
 * and later writes that map as columns or hands out single values. toContentValues walks every
 * key, so a key never filled is put with null, as all are when no network is connected.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The Wi-Fi connection as WifiManager reports it: SSID (without the quotes Android adds), BSSID,
 * IP address (an int, lowest byte first), MAC address and, from the latest scan, the security
 * capabilities of the access point. No values when Wi-Fi is not connected.
 */
public class CellIdentityProvider implements MeasurementComponent {

    private final Map<MeasurementKey, Object> values = new EnumMap<MeasurementKey, Object>(MeasurementKey.class);

    public CellIdentityProvider(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // A network id of -1 means no Wi-Fi network is connected; the map then stays empty.
        if (info == null || info.getNetworkId() == -1) {
            return;
        }
        String ssid = info.getSSID();
        // Strips one pair of surrounding quotes, so a quoted home becomes home; the length check
        // keeps a lone quote character, which both starts and ends with a quote, from reaching
        // substring(1, 0), which would throw.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        values.put(MeasurementKey.WF_SSID, ssid);
        values.put(MeasurementKey.WF_BSSID, info.getBSSID());
        values.put(MeasurementKey.WF_IP, info.getIpAddress());
        values.put(MeasurementKey.WF_MAC_ADDRESS, info.getMacAddress());
        // Reading scan results can throw SecurityException without the needed permission; the
        // connection values already put are kept either way.
        try {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null && info.getBSSID() != null) {
                for (ScanResult scanResult : scanResults) {
                    // BSSIDs are compared ignoring case; if several results match, the last one's
                    // capabilities are kept.
                    if (info.getBSSID().equalsIgnoreCase(scanResult.BSSID)) {
                        values.put(MeasurementKey.WF_CAPABILITIES, scanResult.capabilities);
                    }
                }
            }
        } catch (SecurityException e) {
            Logger.logError("CellIdentityProvider", e, "no permission to read scan results");
        }
    }

    public Object getValue(MeasurementKey key) {
        return values.get(key);
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        for (MeasurementKey key : MeasurementKey.values()) {
            SqlHelper.putValue(contentValues, key.getColumnName(), values.get(key));
        }
        return contentValues;
    }

    public enum MeasurementKey implements ColumnDefinition {
        WF_SSID(String.class, 3000000),
        WF_BSSID(String.class, 3000000),
        WF_IP(Integer.class, 3000000),
        WF_MAC_ADDRESS(String.class, 3000000),
        WF_CAPABILITIES(String.class, 3000000);

        final Class type;
        final int version;

        MeasurementKey(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        /**
         * The bundle key: the column name without "WF_", in lower case (e.g. "ssid").
         */
        public String getKey() {
            // substring(3) drops the three-character "WF_" prefix, so WF_MAC_ADDRESS gives
            // "mac_address".
            return name().substring(3).toLowerCase();
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return type;
        }

        @Override
        public int getAddedInVersion() {
            return version;
        }
    }
}
