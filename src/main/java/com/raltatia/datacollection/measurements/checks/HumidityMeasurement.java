/*
 * Binds the shared sensor measurement to the relative humidity sensor under the HUMIDITY type. It
 * names the HumiditySensorData singleton as its schedule source and gives 1000 as its update
 * interval.
 */
package com.raltatia.datacollection.measurements.checks;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;

public class HumidityMeasurement extends BaseSensorMeasurement implements ProgressMeasurement {

    private static final String TAG = HumidityMeasurement.class.getSimpleName();

    @Override
    int getSensorType() {
        return Sensor.TYPE_RELATIVE_HUMIDITY;
    }

    @Override
    ScheduleSource getScheduleSource() {
        return HumiditySensorData.getInstance();
    }

    @Override
    public int getUpdateInterval() {
        return 1000;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.HUMIDITY;
    }

}
