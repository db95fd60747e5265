package com.raltatia.datacollection.measurements.contracts;

import com.raltatia.datacollection.measurements.MeasurementContext;

/**
 * Measurement whose current state can be read out as a MeasurementResult snapshot.
 */
public interface StatefulMeasurement extends Measurement
{
    void attachSnapshot(MeasurementContext context);
    MeasurementResult getSnapshot();
}
