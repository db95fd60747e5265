/*
 * start and cancel make up the whole contract; BaseMonitor, for one, only sets a flag in each.
 */
package com.raltatia.datacollection.schedules;

/**
 * Description: Something the scheduler starts and cancels: an event, its monitor or its receiver.
 */
public interface ScheduledAction {
    void start();

    void cancel();
}
