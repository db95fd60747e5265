/*
 * Marks a span of intensive data transfer. enableIntensiveMode sets the flag on the
 * IntensiveDataTransferReceiver singleton directly; finishing the measurement instead sends that
 * receiver an explicit OFF broadcast, then runs the base class finish. Since sendBroadcast is
 * asynchronous, the OFF action takes effect when the receiver handles the intent, not when
 * onMeasurementFinished returns.
 */
package com.raltatia.datacollection.measurements.video;

import android.content.Intent;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

public class IntensiveDataTransferMeasurement extends BaseMeasurement
{
    @Override
    public void onMeasurementFinished()
    {
        Logger.log("IntensiveDataTransferab", "onMeasurementFinished() called");

        sendOffBroadcast();

        super.onMeasurementFinished();
    }

    public void enableIntensiveMode()
    {
        IntensiveDataTransferReceiver.getInstance().setIntensiveDataTransfer(true);
    }

    private void sendOffBroadcast()
    {
        sendBroadcast("com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF");
    }

    private void sendBroadcast(String action)
    {
        // Naming the receiver class makes the intent explicit, so only
        // IntensiveDataTransferReceiver gets the action.
        Intent intent = new Intent(AppContext.context, IntensiveDataTransferReceiver.class);
        intent.setAction(action);

        AppContext.context.sendBroadcast(intent);
        Logger.log("IntensiveDataTransferab", "sendBroadcast() called with: action = [" + action + "]");
    }
}
