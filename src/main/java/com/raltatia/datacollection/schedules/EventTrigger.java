package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Represents an event with an interval and a list of its responding events
 */
public class EventTrigger extends Schedule {


    /**
     * Events that respond to the trigger, filled by addCondition in call order; duplicates are kept.
     */
    private List<Event> conditions = new ArrayList<Event>();

    private long interval;

    private Event event;

    public EventTrigger(Event event, long interval) {
        this.interval = interval;
        this.event = event;
    }

    /**
     * This is the only way to set the inherited name; the constructor leaves it null.
     */
    public void setName(String name) {
        this.name = name;
    }

    public EventTrigger addCondition(Event event) {
        conditions.add(event);
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public List<Event> getEvents() {
        return conditions;
    }

    public Event getEvent() {
        return event;
    }

}
