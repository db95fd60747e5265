package com.raltatia.datacollection.schedules;

/**
 * Description: Marks the monitors and receivers that report an event while they are started.
 */
public interface EventMonitor extends ScheduledAction {
}
