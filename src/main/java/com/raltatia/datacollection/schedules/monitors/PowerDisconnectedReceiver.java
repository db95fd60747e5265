/*
 * Reports POWER_DISCONNECTED through BroadcastMonitor's defaults: no action and no filter, so
 * start and cancel toggle the declared receiver and every delivered broadcast reports.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports POWER_DISCONNECTED (manifest receiver for ACTION_POWER_DISCONNECTED).
 */
public class PowerDisconnectedReceiver extends BroadcastMonitor {

    private static final PowerDisconnectedReceiver instance = new PowerDisconnectedReceiver();

    public PowerDisconnectedReceiver() {
        super(Event.POWER_DISCONNECTED);
    }

    public static PowerDisconnectedReceiver getInstance() {
        return instance;
    }
}
