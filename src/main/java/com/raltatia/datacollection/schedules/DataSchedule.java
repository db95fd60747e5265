/*
 * Holds a named schedule tied to a start condition, built through DataScheduleBuilder:
 * setStartConfig records the condition, and build passes the builder to the private constructor,
 * which copies its fields.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.config.ScheduleConfig;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Schedule tied to a condition.
 */
public class DataSchedule extends Schedule {

    private List<Event> events3 = new ArrayList<Event>();

    private final ScheduleConfig condition;

    /**
     * The schedule keeps the builder's events list itself, not a copy, so changes made through the
     * builder after build also show in the built schedule.
     */
    private DataSchedule (DataScheduleBuilder schedule) {
        name = schedule.name;
        // The condition is null if setStartConfig was never called; nothing checks it here.
        condition = schedule.condition;
        events = schedule.events;
    }

    public ScheduleConfig getCondition() {
        return condition;
    }


    public static DataScheduleBuilder builder (){
        return new DataScheduleBuilder();
    }

    static public class DataScheduleBuilder {
        String name;
        ScheduleConfig condition;
        final List<Event> events = new ArrayList<Event>();

        /**
         * Returns the builder for chaining; a later call replaces the condition set by an earlier
         * one.
         */
        public DataScheduleBuilder setStartConfig(ScheduleConfig condition) {
            this.condition = condition;
            return this;
        }

        public DataSchedule build() {
            return new DataSchedule(this);
        }
    }
}
