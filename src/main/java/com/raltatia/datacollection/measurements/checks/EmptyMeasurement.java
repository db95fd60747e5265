/*
 * A measurement of type EMPTY that collects nothing: attach ignores its context and the update
 * interval is 0. getRecord marks the measurement finished and returns null, so callers must accept
 * a null record from it.
 */
package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;

public class EmptyMeasurement extends BaseMeasurement implements ProgressMeasurement {
    @Override
    public void attach(MeasurementContext instruction) {
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.EMPTY;
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    @Override
    public MeasurementResult getRecord() {
        finish();
        return null;
    }
}
