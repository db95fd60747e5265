/*
 * Derives a power event from the sticky battery broadcast and names POWER_ON_OFF as the state type
 * this check reports.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * POWER_CONNECTED while the device is plugged in, POWER_DISCONNECTED otherwise.
 */
public class PowerStateCheck extends StateCheck {

    @Override
    Event readEvent(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing to later ones.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and a non-zero plug type otherwise; a missing intent
        // counts as unplugged.
        boolean plugged = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        return plugged ? Event.POWER_CONNECTED : Event.POWER_DISCONNECTED;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.POWER_ON_OFF;
    }
}
