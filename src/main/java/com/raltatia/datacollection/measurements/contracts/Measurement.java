/*
 * Serializable contract for a measurement: attach binds it to a MeasurementContext, and getState
 * and getUpdateInterval report its state and update interval.
 */
package com.raltatia.datacollection.measurements.contracts;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;

import java.io.Serializable;

public interface Measurement extends Serializable
{
    void attach(MeasurementContext context);
    MeasurementType.Type getState();
    int getUpdateInterval();
}
