/*
 * Listens for phone-state broadcasts while started and reports CALL_STARTED only for the off-hook
 * state, so a ringing broadcast alone reports nothing.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports CALL_STARTED when a call goes off-hook.
 */
public class CallStartedMonitor extends BroadcastMonitor {

    private static final CallStartedMonitor instance = new CallStartedMonitor();

    public CallStartedMonitor() {
        super(Event.CALL_STARTED, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    public static CallStartedMonitor getInstance() {
        return instance;
    }

    @Override
    boolean isEvent(Intent intent) {
        // The constant is the receiver of equals, so a broadcast without the state extra yields
        // false instead of throwing.
        return TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }
}
