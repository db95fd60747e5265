/*
 * Turns the battery-okay broadcast into BATTERY_OKAY with BroadcastMonitor's defaults: no action,
 * so start and cancel toggle the declared receiver, and every delivered broadcast reports
 * unfiltered.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports BATTERY_OKAY (manifest receiver for ACTION_BATTERY_OKAY).
 */
public class BatteryOkayReceiver extends BroadcastMonitor {

    private static final BatteryOkayReceiver instance = new BatteryOkayReceiver();

    public BatteryOkayReceiver() {
        super(Event.BATTERY_OKAY);
    }

    public static BatteryOkayReceiver getInstance() {
        return instance;
    }
}
