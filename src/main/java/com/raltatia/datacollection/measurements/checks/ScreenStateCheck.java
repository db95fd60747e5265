/*
 * Asks PowerManager whether the device is interactive and names SCREEN_ON_OFF as the state type
 * this check reports.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * SCREEN_ON while the screen is on, SCREEN_OFF otherwise.
 */
public class ScreenStateCheck extends StateCheck {

    @Override
    Event readEvent(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is used from API 20 (KITKAT_WATCH) on; older devices fall back to
        // isScreenOn.
        boolean on = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
        return on ? Event.SCREEN_ON : Event.SCREEN_OFF;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.SCREEN_ON_OFF;
    }
}
