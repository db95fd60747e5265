/*
 * Adds no state or behaviour of its own; the delay is passed as the second argument to
 * EventTrigger's constructor.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: An event trigger that fires once, the given delay after its event.
 */
public class FixedDelayTrigger extends EventTrigger {

    public FixedDelayTrigger(Event event, long delay) {
        super(event, delay);
    }

}
