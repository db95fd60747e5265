/*
 * Schedules repeating alarms keyed by event name and turns each firing into
 * RoutineService.onTimer. Its static helpers for building PendingIntents, reaching AlarmManager
 * and cancelling are shared with OneShotReceiver, which passes its own class.
 */
package com.raltatia.datacollection.schedules.timebased;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.PeriodicEvent;
import com.raltatia.datacollection.schedules.ScheduledAction;

/**
 * Description: Sets the repeating alarms of periodic events (one per event name) and hands each
 * alarm to the routine of that name (manifest receiver).
 */
public class PeriodicReceiver extends BroadcastReceiver implements ScheduledAction {

    private static final String tag = PeriodicReceiver.class.getSimpleName();
    private static final PeriodicReceiver instance = new PeriodicReceiver();

    public static PeriodicReceiver getInstance() {
        return instance;
    }

    /**
     * First fires after the event's interval, then every offset ms (DelayedEventTrigger's callers
     * pass the first delay, then the repeat period). An alarm already set under the event's name is
     * kept, so registering its routine again does not push the next run back.
     */
    public void setAlarm(PeriodicEvent event) {
        if (getPendingIntent(PeriodicReceiver.class, event.getName(), PendingIntent.FLAG_NO_CREATE) != null) {
            Logger.log(tag, "alarm already set ", event.getName());
            return;
        }
        getAlarmManager().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + event.getInterval(),
                event.getOffset(), getPendingIntent(PeriodicReceiver.class, event.getName(), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void cancelAlarm(PeriodicEvent event) {
        cancelAlarm(PeriodicReceiver.class, event.getName());
    }

    /**
     * Removes both the alarm and the PendingIntent itself, so a later FLAG_NO_CREATE lookup
     * returns null and setAlarm sets the alarm again; with no pending alarm it does nothing.
     */
    static void cancelAlarm(Class<? extends BroadcastReceiver> receiver, String name) {
        PendingIntent pendingIntent = getPendingIntent(receiver, name, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            getAlarmManager().cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * The event's name is the intent's data, so each name has its own alarm.
     */
    static PendingIntent getPendingIntent(Class<? extends BroadcastReceiver> receiver, String name, int flags) {
        // Intents that differ only in data are distinct PendingIntents; e.g. the name wifi gives
        // routine:wifi, and onReceive gets wifi back from getSchemeSpecificPart.
        Intent intent = new Intent(AppContext.context, receiver).setData(Uri.fromParts("routine", name, null));
        // Request code 0 for every name; FLAG_IMMUTABLE is OR'ed into each caller's flags, whether
        // the call creates a PendingIntent or only looks one up.
        return PendingIntent.getBroadcast(AppContext.context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    static AlarmManager getAlarmManager() {
        // Looked up from AppContext.context on every call, so no AlarmManager is held between
        // calls.
        return (AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result of onTimer is ignored, and the repeating alarm keeps firing whether or not
        // the routine ran.
        RoutineService.onTimer(intent.getData().getSchemeSpecificPart());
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
