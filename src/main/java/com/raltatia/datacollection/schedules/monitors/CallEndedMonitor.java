/*
 * Listens for phone-state broadcasts while started and reports CALL_ENDED for those whose state
 * extra is idle.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports CALL_ENDED when the phone is idle again.
 */
public class CallEndedMonitor extends BroadcastMonitor {

    private static final CallEndedMonitor instance = new CallEndedMonitor();

    public CallEndedMonitor() {
        super(Event.CALL_ENDED, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    public static CallEndedMonitor getInstance() {
        return instance;
    }

    @Override
    boolean isEvent(Intent intent) {
        // Any broadcast carrying the idle state counts, whatever the state before; a missing extra
        // gives null and never matches.
        return TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }
}
