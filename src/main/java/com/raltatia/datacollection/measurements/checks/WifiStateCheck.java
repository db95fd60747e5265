/*
 * Reads the Wi-Fi switch once, at attach time, through WifiManager and maps it to WIFI_ON or
 * WIFI_OFF, both reported under the WIFI_ON_OFF type.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * WIFI_ON while Wi-Fi is switched on, WIFI_OFF otherwise.
 */
public class WifiStateCheck extends StateCheck {

    @Override
    Event readEvent(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only the switch is read; whether a network is joined is WifiConnectionCheck's concern.
        return wifiManager.isWifiEnabled() ? Event.WIFI_ON : Event.WIFI_OFF;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.WIFI_ON_OFF;
    }
}
