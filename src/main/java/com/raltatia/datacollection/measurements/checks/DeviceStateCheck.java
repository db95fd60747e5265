/*
 * Maps the shutdown flag held by the PreferenceManager singleton onto one of two events, and names
 * DEVICE_ON_OFF as the state type this check answers for.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;

import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * DEVICE_SHUTDOWN once the device has announced its shutdown, DEVICE_BOOT otherwise.
 */
public class DeviceStateCheck extends StateCheck {

    @Override
    Event readEvent(Context context) {
        // No broadcast or system service is queried here; the answer stays DEVICE_SHUTDOWN until
        // something stores the flag as false.
        return PreferenceManager.getInstance().isDeviceShuttingDown() ? Event.DEVICE_SHUTDOWN : Event.DEVICE_BOOT;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.DEVICE_ON_OFF;
    }
}
