/*
 * Arms the significant-motion trigger sensor on start and disarms it on cancel, both through
 * request. After each report the listener arms it again, because a trigger sensor is disarmed once
 * it fires.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.schedules.EventScheduler.Event;
import com.raltatia.datacollection.schedules.MotionMonitor;

/**
 * Description: Reports SIGNIFICANT_MOTION from the significant motion sensor, which fires once per
 * request, so each report requests it again. Devices without the sensor never report.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SignificantMotionMonitor extends BaseMonitor implements MotionMonitor {

    private static final SignificantMotionMonitor instance = new SignificantMotionMonitor();

    /**
     * One listener for the object's whole life, because cancelTriggerSensor only disarms a request
     * made with the same listener.
     */
    private final TriggerEventListener listener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            report();
            // Reports first and then arms again, so motion keeps reporting for as long as the
            // monitor stays started.
            request(true);
        }
    };

    private SignificantMotionMonitor() {
        super(Event.SIGNIFICANT_MOTION);
    }

    public static SignificantMotionMonitor getInstance() {
        return instance;
    }

    @Override
    public void start() {
        super.start();
        request(true);
    }

    @Override
    public void cancel() {
        super.cancel();
        request(false);
    }

    private void request(boolean on) {
        SensorManager sensorManager = (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        // Without a sensor manager or a sensor, arming and disarming both do nothing, while the
        // inherited start and cancel still run.
        if (sensor == null) {
            return;
        }
        if (on) {
            sensorManager.requestTriggerSensor(listener, sensor);
        } else {
            sensorManager.cancelTriggerSensor(listener, sensor);
        }
    }
}
