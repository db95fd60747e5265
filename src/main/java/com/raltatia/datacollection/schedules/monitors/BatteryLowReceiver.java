/*
 * Turns the low-battery broadcast into BATTERY_LOW with BroadcastMonitor's defaults: no action, so
 * start and cancel toggle the declared receiver, and no filter, so every delivery reports.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports BATTERY_LOW (manifest receiver for ACTION_BATTERY_LOW).
 */
public class BatteryLowReceiver extends BroadcastMonitor {

    private static final BatteryLowReceiver instance = new BatteryLowReceiver();

    public BatteryLowReceiver() {
        super(Event.BATTERY_LOW);
    }

    public static BatteryLowReceiver getInstance() {
        return instance;
    }
}
