/*
 * Reports POWER_CONNECTED through BroadcastMonitor's defaults: no action and no filter, so start
 * and cancel toggle the declared receiver and every delivered broadcast reports.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports POWER_CONNECTED (manifest receiver for ACTION_POWER_CONNECTED).
 */
public class PowerConnectedReceiver extends BroadcastMonitor {

    private static final PowerConnectedReceiver instance = new PowerConnectedReceiver();

    public PowerConnectedReceiver() {
        super(Event.POWER_CONNECTED);
    }

    public static PowerConnectedReceiver getInstance() {
        return instance;
    }
}
