/*
 * A Measurement that also hands out its MeasurementResult through getRecord.
 */
package com.raltatia.datacollection.measurements.contracts;

public interface ProgressMeasurement extends Measurement
{
    MeasurementResult getRecord();
}
