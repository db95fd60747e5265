/*
 * Wraps sensor listening for subclasses that name a sensor type and a ScheduleSource to hold its
 * readings. attach registers this object with the default sensor of that type; each change writes
 * the first value and the accuracy into the source, so it holds the latest reading. getRecord
 * unregisters, stores that source as a row and ends the measurement.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.StoredMeasurement;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;

/**
 * Listens to one sensor from attach until the record is taken, and passes each reading and its
 * accuracy to the subclass's ScheduleSource. A device without the sensor gives no readings and
 * stores no row.
 */
public abstract class BaseSensorMeasurement extends StoredMeasurement implements SensorEventListener {

    private static final String TAG = BaseSensorMeasurement.class.getSimpleName();

    private SensorManager sensorManager;
    private boolean listening;

    abstract int getSensorType();

    /**
     * Called on every reading and in getRecord, so it must return the same object each time, and
     * that object must also be a MeasurementResult or the cast in getRecord fails.
     */
    abstract ScheduleSource getScheduleSource();

    @Override
    public void attach(MeasurementContext context) {
        sensorManager = (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(getSensorType());
        if (sensor == null) {
            Logger.log(TAG, "no sensor of type ", getSensorType());
            return;
        }
        // registerListener returns false when registration fails; listening then stays false and
        // getRecord stores no row.
        listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        getScheduleSource().setValue(event.values[0]);
        getScheduleSource().setAccuracy(event.accuracy);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        getScheduleSource().setAccuracy(accuracy);
    }

    /**
     * Stops listening, stores the latest reading and ends the measurement.
     */
    public MeasurementResult getRecord() {
        MeasurementResult record = (MeasurementResult) getScheduleSource();
        // Only a registered listener is removed and stored, and listening is cleared so a second
        // getRecord neither unregisters nor stores again; finish and the return happen either way.
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
            store(record);
        }
        finish();
        return record;
    }
}
