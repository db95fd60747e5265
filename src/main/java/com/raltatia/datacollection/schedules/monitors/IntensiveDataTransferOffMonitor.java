/*
 * Holds only the event; IntensiveDataTransferReceiver.setIntensiveDataTransfer(false) reports it
 * through this singleton, including when the explicit broadcast clears the flag. The private
 * constructor leaves getInstance as the only instance.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports INTENSIVE_DATA_TRANSFER_OFF when an intensive data transfer ends (see IntensiveDataTransferReceiver).
 */
public class IntensiveDataTransferOffMonitor extends BaseMonitor {

    private static final IntensiveDataTransferOffMonitor instance = new IntensiveDataTransferOffMonitor();

    private IntensiveDataTransferOffMonitor() {
        super(Event.INTENSIVE_DATA_TRANSFER_OFF);
    }

    public static IntensiveDataTransferOffMonitor getInstance() {
        return instance;
    }
}
