/*
 * Reports DEVICE_BOOT through BroadcastMonitor after first clearing the stored shutting-down flag
 * that DeviceShutdownMonitor sets, so the flag covers only the span from a shutdown broadcast to
 * the next boot.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports DEVICE_BOOT (manifest receiver for ACTION_BOOT_COMPLETED); the device no
 * longer counts as shutting down.
 */
public class BootReceiver extends BroadcastMonitor {

    private static final BootReceiver instance = new BootReceiver();

    public BootReceiver() {
        super(Event.DEVICE_BOOT);
    }

    public static BootReceiver getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared before super.onReceive so the routine handling DEVICE_BOOT already reads false.
        PreferenceManager.getInstance().setDeviceShuttingDown(false);
        super.onReceive(context, intent);
    }
}
