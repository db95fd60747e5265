/*
 * A result that writes no columns: both write methods return the values unchanged. It exists only
 * to report an intensive-transfer event taken from the IntensiveDataTransferReceiver singleton.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType.KeySuffix;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ValuesWriter;
import com.raltatia.datacollection.schedules.EventScheduler;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

public class IntensiveTransferResult implements MeasurementResult, ValuesWriter {

    @Override
    public ContentValues toContentValues(ContentValues values) {
        return values;
    }

    @Override
    public ContentValues writeValues(ContentValues values, KeySuffix suffix) {
        return values;
    }

    @Override
    public EventScheduler.Event getEvent(){
        IntensiveDataTransferReceiver receiver = IntensiveDataTransferReceiver.getInstance();
        // The receiver's state is read each time getEvent is called, so the event tracks the
        // current transfer state rather than the state when this object was made.
        boolean isLoading = receiver.isTransferActive();
        return isLoading ? EventScheduler.Event.INTENSIVE_DATA_TRANSFER_ON : EventScheduler.Event.INTENSIVE_DATA_TRANSFER_OFF;
    }
}
