/*
 * Light-sensor measurement that reads Sensor.TYPE_LIGHT through BaseSensorMeasurement with a 1 s
 * progress interval.
 */
package com.raltatia.datacollection.measurements.checks;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;

public class LightMeasurement extends BaseSensorMeasurement implements ProgressMeasurement {

    private static final String tag = LightMeasurement.class.getSimpleName();

    @Override
    int getSensorType() {
        return Sensor.TYPE_LIGHT;
    }

    @Override
    ScheduleSource getScheduleSource() {
        // Returns the LightResult singleton, so every LightMeasurement writes into the same result
        // object.
        return LightResult.getInstance();
    }

    @Override
    public int getUpdateInterval() {
        return 1000;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.LIGHT;
    }
}
