/*
 * Runs the intensive data transfer check as a one-shot measurement: attach builds a new
 * IntensiveTransferResult, and getRecord marks the measurement finished and returns it. attach
 * must come first, since getRecord before it returns null. A second attach replaces the earlier
 * result.
 */
package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;

public class IntensiveDataTransferCheck extends BaseMeasurement implements ProgressMeasurement {
    private IntensiveTransferResult transfer;

    @Override
    public MeasurementResult getRecord() {
        finish();
        return transfer;
    }

    @Override
    public void attach(MeasurementContext instruction) {
        Logger.log("IntensiveDataTransferMe", "perform() called with: instruction = [" + instruction + "]");
        transfer = new IntensiveTransferResult();
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.CHECK_INTENSIVE_DATA_TRANSFER;
    }
}
