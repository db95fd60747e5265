/*
 * Asks TelephonyManager for the call state each time the check runs and maps it to a call event.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * CALL_STARTED while a call is off-hook, CALL_ENDED otherwise.
 */
public class CallStateCheck extends StateCheck {

    @Override
    Event readEvent(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only off-hook counts as a call; a ringing phone gives CALL_ENDED, as does an idle one.
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK ? Event.CALL_STARTED : Event.CALL_ENDED;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.CALL_IN_OUT;
    }
}
