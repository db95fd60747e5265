/*
 * Owns the transfer flag on its singleton. Writers call setIntensiveDataTransfer and readers call
 * isTransferActive, and every write also reports the On or Off monitor.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Description: Keeps whether an intensive data transfer (a video test) is running. The test sets it
 * directly and clears it with the explicit broadcast com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF
 * (manifest receiver); each change is reported to the matching monitor.
 */
public class IntensiveDataTransferReceiver extends BroadcastReceiver {

    private static final IntensiveDataTransferReceiver instance = new IntensiveDataTransferReceiver();

    /**
     * Volatile so that a value written on one thread is seen by readers on other threads.
     */
    private volatile boolean transferActive;

    public static IntensiveDataTransferReceiver getInstance() {
        return instance;
    }

    public boolean isTransferActive() {
        return transferActive;
    }

    /**
     * Reports on every call, even when the value is unchanged; two calls with true report
     * INTENSIVE_DATA_TRANSFER_ON twice.
     */
    public void setIntensiveDataTransfer(boolean active) {
        transferActive = active;
        if (active) {
            IntensiveDataTransferOnMonitor.getInstance().report();
        } else {
            IntensiveDataTransferOffMonitor.getInstance().report();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF".equals(intent.getAction())) {
            // Goes through getInstance because the system may create its own instance to deliver
            // the broadcast, and the flag must change on the singleton that isTransferActive
            // reads.
            getInstance().setIntensiveDataTransfer(false);
        }
    }
}
