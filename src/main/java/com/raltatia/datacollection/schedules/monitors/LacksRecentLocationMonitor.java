package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports LACKS_RECENT_LOCATION when a location refresh finds no recent location (see ScheduleMonitor).
 */
public class LacksRecentLocationMonitor extends BaseMonitor {

    private static final LacksRecentLocationMonitor instance = new LacksRecentLocationMonitor();

    private LacksRecentLocationMonitor() {
        super(Event.LACKS_RECENT_LOCATION);
    }

    public static LacksRecentLocationMonitor getInstance() {
        return instance;
    }
}
