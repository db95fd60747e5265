/*
 * Lets callers subscribe to, and unsubscribe from, the end of a measurement.
 */
package com.raltatia.datacollection.measurements;

/**
 * A measurement that tells its listeners when it has finished.
 */
public interface ListenableMeasurement {
    void addListener(MeasurementListener listener);

    void removeListener(MeasurementListener listener);
}
