/*
 * Holds one routine as its Builder assembled it: a name, measurements paired by index with the
 * schedules that start them, and an optional stop config. addMeasurement appends to both lists at
 * once, which keeps their indexes aligned. RoutineService relies on that alignment and walks both
 * lists by the same index.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.config.ScheduleConfig;
import com.raltatia.datacollection.measurements.contracts.Measurement;
import com.raltatia.datacollection.schedules.Schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: A named routine: measurements, each with the schedule that starts it, and an
 * optional event that stops the routine.
 */
public class Routine {

    private final String name;
    private final List<Measurement> measurements;
    private final List<Schedule> schedules;
    private final ScheduleConfig stopConfig;

    private Routine(Builder builder) {
        name = builder.name;
        // The builder's lists are taken without copying. A Builder that is used again after
        // build() therefore changes the routines it has already built, and every build() of one
        // Builder shares the same lists.
        measurements = builder.measurements;
        schedules = builder.schedules;
        stopConfig = builder.stopConfig;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /**
     * The measurement at each index is started by the schedule at the same index.
     */
    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Null when the routine has no stop event.
     */
    public ScheduleConfig getStopConfig() {
        return stopConfig;
    }

    public static class Builder {
        private String name;
        private final List<Measurement> measurements = new ArrayList<Measurement>();
        private final List<Schedule> schedules = new ArrayList<Schedule>();
        private ScheduleConfig stopConfig;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * A null measurement or schedule is appended as it is; nothing is checked here.
         */
        public Builder addMeasurement(Measurement measurement, Schedule schedule) {
            measurements.add(measurement);
            schedules.add(schedule);
            return this;
        }

        /**
         * Leaving this unset keeps the null that stands for no stop event.
         */
        public Builder setStopConfig(ScheduleConfig stopConfig) {
            this.stopConfig = stopConfig;
            return this;
        }

        /**
         * Nothing is left to set up once the measurements and the stop event are given.
         */
        public Builder finishSetup() {
            return this;
        }

        public Routine build() {
            return new Routine(this);
        }
    }
}
