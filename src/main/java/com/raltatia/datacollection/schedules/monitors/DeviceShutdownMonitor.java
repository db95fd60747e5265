/*
 * Registers for the shutdown broadcast while started. On receipt it stores the shutting-down flag,
 * which only BootReceiver clears, and then reports DEVICE_SHUTDOWN through BroadcastMonitor.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports DEVICE_SHUTDOWN when the device is shutting down, and keeps that state
 * until the next boot.
 */
public class DeviceShutdownMonitor extends BroadcastMonitor {

    private static final DeviceShutdownMonitor instance = new DeviceShutdownMonitor();

    public DeviceShutdownMonitor() {
        super(Event.DEVICE_SHUTDOWN, Intent.ACTION_SHUTDOWN);
    }

    public static DeviceShutdownMonitor getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before super.onReceive so the routine run for DEVICE_SHUTDOWN already sees the
        // flag set.
        PreferenceManager.getInstance().setDeviceShuttingDown(true);
        super.onReceive(context, intent);
    }
}
