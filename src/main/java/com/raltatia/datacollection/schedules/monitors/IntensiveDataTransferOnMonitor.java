/*
 * Holds only the event; IntensiveDataTransferReceiver.setIntensiveDataTransfer(true) reports it
 * through this singleton whenever the flag is set. The private constructor leaves getInstance as
 * the only instance.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports INTENSIVE_DATA_TRANSFER_ON when an intensive data transfer starts (see IntensiveDataTransferReceiver).
 */
public class IntensiveDataTransferOnMonitor extends BaseMonitor {

    private static final IntensiveDataTransferOnMonitor instance = new IntensiveDataTransferOnMonitor();

    private IntensiveDataTransferOnMonitor() {
        super(Event.INTENSIVE_DATA_TRANSFER_ON);
    }

    public static IntensiveDataTransferOnMonitor getInstance() {
        return instance;
    }
}
