/*
 * Schedules one-shot alarms with PeriodicReceiver's helpers but under its own class, so a one-shot
 * and a periodic event with the same name get separate PendingIntents. onReceive drops the alarm
 * and then asks RoutineService to run the routine.
 */
package com.raltatia.datacollection.schedules.timebased;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.OneShotEvent;
import com.raltatia.datacollection.schedules.ScheduledAction;

/**
 * Description: Sets the single alarm of a one-shot event and hands it to the routine of that name
 * (manifest receiver). Once the routine's measurement has run, the event is marked and never set
 * again; if its conditions did not hold, it is set again when its routine next starts.
 */
public class OneShotReceiver extends BroadcastReceiver implements ScheduledAction {

    private static final OneShotReceiver instance = new OneShotReceiver();

    public static OneShotReceiver getInstance() {
        return instance;
    }

    public void setAlarm(OneShotEvent event) {
        // Skips events already marked as run, and events whose alarm is still pending, which
        // FLAG_NO_CREATE shows by returning non-null.
        if (PreferenceManager.getInstance().hasOneShotRun(event.getName())
                || PeriodicReceiver.getPendingIntent(OneShotReceiver.class, event.getName(), PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        // A single alarm on the elapsed clock that wakes the device; e.g. an interval of 300000
        // fires about five minutes after this call.
        PeriodicReceiver.getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + event.getInterval(),
                PeriodicReceiver.getPendingIntent(OneShotReceiver.class, event.getName(), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void cancelAlarm(OneShotEvent event) {
        PeriodicReceiver.cancelAlarm(OneShotReceiver.class, event.getName());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getData().getSchemeSpecificPart();
        // Cancelled first so the PendingIntent no longer exists and a later setAlarm can set it
        // again if the routine did not run.
        PeriodicReceiver.cancelAlarm(OneShotReceiver.class, name);
        // Marked only when onTimer returns true; on false the event stays unmarked and can be
        // scheduled again.
        if (RoutineService.onTimer(name)) {
            PreferenceManager.getInstance().markOneShotRun(name);
        }
    }

    /**
     * Alarms are set and cancelled per event through setAlarm and cancelAlarm.
     */
    @Override
    public void start() {
    }

    @Override
    public void cancel() {
    }
}
