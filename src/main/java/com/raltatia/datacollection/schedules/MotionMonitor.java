package com.raltatia.datacollection.schedules;

/**
 * Description: Marks the monitors whose event comes from the device's motion sensors.
 */
public interface MotionMonitor extends EventMonitor {
}
