/*
 * Holds only the event; ScheduleMonitor.refresh reports it through this singleton via the
 * inherited report, and nothing is registered or toggled here.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports HAS_RECENT_LOCATION when a location fix makes the last known location recent (see ScheduleMonitor).
 */
public class HasRecentLocationMonitor extends BaseMonitor {

    private static final HasRecentLocationMonitor instance = new HasRecentLocationMonitor();

    private HasRecentLocationMonitor() {
        super(Event.HAS_RECENT_LOCATION);
    }

    public static HasRecentLocationMonitor getInstance() {
        return instance;
    }
}
