/*
 * Builds a named schedule from events added in order through SequenceScheduleBuilder; getEvents
 * returns those added events, not the inherited events list.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Schedule holding a list of events added through its builder.
 */
public class SequenceSchedule extends Schedule {

    private List<Event> addedEvents = new ArrayList<Event>();

    /**
     * Both lists are taken from the builder by reference, so addEvent called after build also
     * changes the built schedule's list; order and duplicates are kept.
     */
    private SequenceSchedule(SequenceScheduleBuilder schedule) {
        name = schedule.name;
        addedEvents = schedule.addedEvents;
        events = schedule.events;
    }

    public List<Event> getEvents() {
        return addedEvents;
    }

    public static SequenceScheduleBuilder builder (){
        return new SequenceScheduleBuilder();
    }


    static public class SequenceScheduleBuilder {
        String name;
        /**
         * No builder method adds to this list, so through the builder it stays empty.
         */
        final List<Event> events = new ArrayList<Event>();
        final List<Event> addedEvents = new ArrayList<Event>();

        public SequenceScheduleBuilder addEvent(Event event) {
            addedEvents.add(event);
            return this;
        }

        public SequenceSchedule build() {
            return new SequenceSchedule(this);
        }
    }
}
