/*
 * Wraps one Event so that the scheduler can start or cancel the monitor for it; updateMonitors
 * builds one for each monitor-based event.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: A schedule that EventScheduler starts and cancels; its event tells which monitor or
 * receiver handles it.
 */
public class EventSchedule extends Schedule {

    Event event;

    EventSchedule() {
    }

    public EventSchedule(Event event) {
        this.event = event;
    }
}
