/*
 * Declared receiver for Wi-Fi network-state broadcasts, toggled by start and cancel, that reports
 * WIFI_DISCONNECTED when the network info is present and not connected.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports WIFI_DISCONNECTED when the device leaves its Wi-Fi network (manifest receiver for
 * android.net.wifi.STATE_CHANGE).
 */
public class WifiDisconnectedReceiver extends BroadcastMonitor {

    private static final WifiDisconnectedReceiver instance = new WifiDisconnectedReceiver();

    public WifiDisconnectedReceiver() {
        super(Event.WIFI_DISCONNECTED);
    }

    public static WifiDisconnectedReceiver getInstance() {
        return instance;
    }

    @Override
    boolean isEvent(Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // isConnected is false for every state except connected, so broadcasts sent while a
        // connection is still being set up report as well.
        return info != null && !info.isConnected();
    }
}
