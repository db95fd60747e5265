/*
 * Subclasses call report when they detect their event, and it reaches RoutineService.onEvent only
 * between start and cancel. The flag is volatile, so a report running on another thread sees the
 * latest start or cancel.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Base of the monitors whose event is found by the SDK's own code (a location fix, a
 * transfer state); they report it only while they are started.
 */
abstract class BaseMonitor implements EventMonitor {

    private final Event event;
    private volatile boolean started;

    BaseMonitor(Event event) {
        this.event = event;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void cancel() {
        started = false;
    }

    void report() {
        if (started) {
            RoutineService.onEvent(event);
        }
    }
}
