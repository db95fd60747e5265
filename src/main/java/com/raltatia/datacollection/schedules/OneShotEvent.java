/*
 * Passes the name and delay to NamedEvent, then sets the inherited event field to ONE_SHOT.
 */
package com.raltatia.datacollection.schedules;

/**
 * Description: A named event that fires once, after the given delay.
 */
public class OneShotEvent extends NamedEvent {

    public OneShotEvent(String name, long delay) {
        super(name, delay);
        event = EventScheduler.Event.ONE_SHOT;
    }

}
