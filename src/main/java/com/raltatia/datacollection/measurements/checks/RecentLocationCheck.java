/*
 * Checks for a recent location by handing out a RecentLocationResult, which does the check itself
 * when its event is read. attach creates the result, and getRecord finishes the measurement and
 * returns it. getRecord returns null unless attach ran first.
 */
package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;

public class RecentLocationCheck extends BaseMeasurement implements ProgressMeasurement {

    private static final String TAG = RecentLocationCheck.class.getSimpleName();
    private RecentLocationResult result;


    @Override
    public void attach(MeasurementContext instruction) {
        result = new RecentLocationResult();
        Logger.log(TAG, "perform()");
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.CHECK_HAS_RECENT_LOCATION;
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    @Override
    public MeasurementResult getRecord() {
        finish();
        return result;
    }
}
