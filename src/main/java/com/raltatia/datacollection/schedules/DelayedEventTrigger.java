/*
 * Extends EventTrigger with an offset stored beside the interval; both are fixed at construction
 * and only read afterwards.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: An event trigger with an additional offset.
 */
public class DelayedEventTrigger extends EventTrigger {

    private long offset;

    public DelayedEventTrigger (Event event, long interval, long offset) {
        super(event, interval);
        this.offset = offset;
    }

    public long getOffset() {
        return this.offset;
    }

}
