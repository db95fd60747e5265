/*
 * Reads the battery level once per check from the sticky battery-changed broadcast and turns it
 * into a low or okay event.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * BATTERY_LOW while the battery is at or below 15 %, the level at which the system reports it low; BATTERY_OKAY otherwise.
 */
public class BatteryLevelCheck extends StateCheck {

    @Override
    Event readEvent(Context context) {
        // A null receiver only returns the last sticky intent without registering anything; no
        // intent, or a missing extra, gives -1 and so counts as okay.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Compared as level*100 <= scale*15 to stay in integers: level 15 of 100 gives 1500 <=
        // 1500, low; level 16 gives 1600, okay.
        boolean low = level >= 0 && scale > 0 && level * 100 <= scale * 15;
        return low ? Event.BATTERY_LOW : Event.BATTERY_OKAY;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.CHECK_BATTERY_LEVEL;
    }
}
