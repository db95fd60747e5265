/*
 * Pairs a name with an interval for a schedule whose event the constructor always sets to
 * PERIODIC.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Represents an event name paired with an interval.
 */
public class NamedEvent extends EventSchedule {

    private long interval;
    private String name;

    /**
     * Package-private, so instances are created only from this package, for example through
     * PeriodicEvent's constructor.
     */
    NamedEvent(String name, long interval) {
        event = Event.PERIODIC;
        this.interval = interval;
        this.name = name;
    }

    public long getInterval() {
        return interval;
    }

    public String getName() {
        return name;
    }

}
