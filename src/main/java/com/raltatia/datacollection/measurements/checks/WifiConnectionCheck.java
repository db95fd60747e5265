/*
 * Reads the active network once, at attach time, and maps it to one of two Wi-Fi connection
 * events; both events report the WIFI_CONNECTED measurement type.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * WIFI_CONNECTED while the active network is a connected Wi-Fi network, WIFI_DISCONNECTED otherwise.
 */
public class WifiConnectionCheck extends StateCheck {

    @Override
    Event readEvent(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, which gives WIFI_DISCONNECTED; a connected
        // mobile network counts as disconnected too.
        boolean connected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        return connected ? Event.WIFI_CONNECTED : Event.WIFI_DISCONNECTED;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.WIFI_CONNECTED;
    }
}
