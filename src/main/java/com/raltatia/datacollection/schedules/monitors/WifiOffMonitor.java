/*
 * Registers for Wi-Fi state broadcasts while started and reports WIFI_OFF only when the new state
 * is disabled.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports WIFI_OFF when Wi-Fi is switched off.
 */
public class WifiOffMonitor extends BroadcastMonitor {

    private static final WifiOffMonitor instance = new WifiOffMonitor();

    public WifiOffMonitor() {
        super(Event.WIFI_OFF, WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    public static WifiOffMonitor getInstance() {
        return instance;
    }

    @Override
    boolean isEvent(Intent intent) {
        // A missing extra defaults to unknown and never matches; the disabling step in between is
        // ignored as well.
        return intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED;
    }
}
