/*
 * Registers for Wi-Fi state broadcasts while started and reports WIFI_ON only when the new state
 * is enabled.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports WIFI_ON when Wi-Fi is switched on.
 */
public class WifiOnMonitor extends BroadcastMonitor {

    private static final WifiOnMonitor instance = new WifiOnMonitor();

    public WifiOnMonitor() {
        super(Event.WIFI_ON, WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public static WifiOnMonitor getInstance() {
        return instance;
    }

    @Override
    boolean isEvent(Intent intent) {
        // A missing extra defaults to unknown and never matches; the enabling step in between is
        // ignored as well.
        return intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED;
    }
}
