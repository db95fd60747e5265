/*
 * Decides which of the two location monitors to report on each refresh. It keeps no state, so
 * exactly one report goes out per call, even when the answer is unchanged.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Re-evaluated on each location fix: reports whether the last known location is now
 * recent (HAS_RECENT_LOCATION) or not (LACKS_RECENT_LOCATION).
 */
public class ScheduleMonitor {

    private static final ScheduleMonitor instance = new ScheduleMonitor();

    public static ScheduleMonitor getInstance() {
        return instance;
    }

    public void refresh() {
        // Builds a fresh EventScheduler for each check rather than holding one.
        if (new EventScheduler().isEventEnabled(Event.HAS_RECENT_LOCATION)) {
            HasRecentLocationMonitor.getInstance().report();
        } else {
            LacksRecentLocationMonitor.getInstance().report();
        }
    }
}
