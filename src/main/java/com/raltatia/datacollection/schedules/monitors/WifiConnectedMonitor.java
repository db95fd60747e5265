/*
 * Registers for Wi-Fi network-state broadcasts while started and reports WIFI_CONNECTED for each
 * one whose network info says connected.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports WIFI_CONNECTED when the device joins a Wi-Fi network.
 */
public class WifiConnectedMonitor extends BroadcastMonitor {

    private static final WifiConnectedMonitor instance = new WifiConnectedMonitor();

    public WifiConnectedMonitor() {
        super(Event.WIFI_CONNECTED, WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    public static WifiConnectedMonitor getInstance() {
        return instance;
    }

    @Override
    boolean isEvent(Intent intent) {
        // With no network info extra there is no report; a connected state broadcast twice reports
        // twice, since nothing remembers the last state.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        return info != null && info.isConnected();
    }
}
