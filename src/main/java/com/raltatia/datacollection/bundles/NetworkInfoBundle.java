/*
 * Builds a Bundle that describes the network state read from one NetworkStateReader. The cell
 * snapshot's entries are copied in first, then Wi-Fi identity fields, MCC, timestamp, connection
 * type, Wi-Fi flag, network name, generation, strength type and the stored location are added
 * under fixed keys. The constructor fills the bundle once, and each populateBundle call swaps in a
 * new bundle and reads the source again. getBundle does not read the source again while a bundle
 * exists.
 */
package com.raltatia.datacollection.bundles;

import android.os.Bundle;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.checks.CellIdentityProvider;
import com.raltatia.datacollection.measurements.checks.LocationHelper;

public class NetworkInfoBundle implements BundleProvider {

    private static final String TAG = NetworkInfoBundle.class.getSimpleName();
    private NetworkStateReader source;
    private BundleCellSnapshot snapshot;
    private Bundle bundle;

    public NetworkInfoBundle(NetworkStateReader source) {
        this.source = source;
        snapshot = new BundleCellSnapshot(this.source);
        populateBundle();
    }

    @Override
    public Bundle getBundle() {
        // The bundle is rebuilt here only when none exists, so the returned values are those of
        // the last populateBundle call, not live ones.
        if (bundle == null) {
            populateBundle();
        }
        return bundle;
    }

    public void populateBundle() {
        bundle = new Bundle();
        // The snapshot reads the source again, so a later call takes the current values.
        snapshot.populate();
        bundle.putAll(snapshot.getBundle());

        Logger.logDebug(TAG, "populateBundle");
        // These puts follow putAll, so any key they share with the snapshot ends up holding the
        // reader's value.
        putSsid();
        putBssid();
        putIp();
        putCapabilities();
        putMacAddress();
        putMcc();
        putTime();
        putNetworkConnectionType();
        putWifiConnected();
        putNetworkName();
        putNetworkGeneration();
        putStrengthType();
        putLocation();
    }

    private void putLocation() {
        // The location comes from LocationHelper's stored value rather than from the reader, so it
        // is not tied to this reader's other fields.
        bundle.putParcelable("location", LocationHelper.getStoredLocation());
    }


    private void putSsid() {
        // The Wi-Fi fields are read by measurement key and stored under that same key's string,
        // which keeps the reader's names and the bundle's keys matching.
        String ssid = source.getWifiString(CellIdentityProvider.MeasurementKey.WF_SSID);
        bundle.putString(SSID_KEY, ssid);
    }

    public void putBssid() {
        String bssid = source.getWifiString(CellIdentityProvider.MeasurementKey.WF_BSSID);
        bundle.putString(BSSID_KEY, bssid);
    }

    public void putIp() {
        int ip = source.getWifiInt(CellIdentityProvider.MeasurementKey.WF_IP);
        bundle.putInt(IP_KEY, ip);
    }

    public void putMacAddress() {
        String macAddress = source.getWifiString(CellIdentityProvider.MeasurementKey.WF_MAC_ADDRESS);
        bundle.putString(MAC_ADDRESS_KEY, macAddress);
    }

    public void putCapabilities() {
        String capabilities = source.getWifiString(CellIdentityProvider.MeasurementKey.WF_CAPABILITIES);
        bundle.putString(CAPABILITIES_KEY, capabilities);
    }

    void putMcc() {
        bundle.putInt("mcc", source.getMcc());
    }


    public void putTime() {
        bundle.putLong("time", source.getTimestamp());
    }

    public void putNetworkConnectionType() {
        bundle.putInt("network_connection_type", source.getNetworkConnectionType());
    }

    public void putWifiConnected() {
        bundle.putBoolean("is_wifi_connected", source.isWifiConnected());
    }

    public void putNetworkName() {
        bundle.putString("network_name", source.getNetworkName());
    }

    public void putNetworkGeneration() {
        // The generation and the strength type are stored as enum constant names, such as
        // "FOUR_G", not as ordinals.
        bundle.putString("network_generation", source.getNetworkGeneration().name());
    }

    void putStrengthType() {
        bundle.putString("strength_type", source.getStrengthType().name());
    }

    static final String SSID_KEY = CellIdentityProvider.MeasurementKey.WF_SSID.getKey();
    static final String BSSID_KEY = CellIdentityProvider.MeasurementKey.WF_BSSID.getKey();
    static final String IP_KEY = CellIdentityProvider.MeasurementKey.WF_IP.getKey();
    static final String MAC_ADDRESS_KEY = CellIdentityProvider.MeasurementKey.WF_MAC_ADDRESS.getKey();
    static final String CAPABILITIES_KEY = CellIdentityProvider.MeasurementKey.WF_CAPABILITIES.getKey();

}
