/*
 * Callback with a single method. BaseMeasurement calls it each time its onMeasurementFinished
 * runs.
 */
package com.raltatia.datacollection.measurements;

/**
 * Told when a measurement has finished.
 */
public interface MeasurementListener {
    void onFinish();
}
