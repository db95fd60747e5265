/*
 * Two setters without return values, one for a sensor value and one for its accuracy.
 */
package com.raltatia.datacollection.measurements.checks;

/**
 * Takes the latest reading of a sensor and its accuracy.
 */
public interface ScheduleSource {
    void setValue(float value);

    void setAccuracy(float accuracy);
}
