/*
 * A single callback with no arguments; the record is read elsewhere once it fires.
 */
package com.raltatia.datacollection.measurements.results;

/**
 * Told once a measurement has ended and its record can be read.
 */
public interface MeasurementCompletionListener {

    void onMeasurementComplete();
}
