package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.ReceiverToggler;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Base of the monitors that report their event when a broadcast arrives. A monitor
 * with an action registers itself on the SDK context while it is started; one without is declared
 * in the manifest and is enabled while it is started.
 */
abstract class BroadcastMonitor extends BroadcastReceiver implements EventMonitor {

    private final Event event;
    private final String action;
    private boolean registered;

    BroadcastMonitor(Event event, String action) {
        this.event = event;
        this.action = action;
    }

    BroadcastMonitor(Event event) {
        this(event, null);
    }

    /**
     * Whether the broadcast stands for this monitor's event; by default every broadcast does.
     */
    boolean isEvent(Intent intent) {
        return true;
    }

    @Override
    public synchronized void start() {
        if (action == null) {
            ReceiverToggler.enableReceiver(this);
        } else if (!registered) {
            AppContext.context.registerReceiver(this, new IntentFilter(action));
            registered = true;
        }
    }

    @Override
    public synchronized void cancel() {
        if (action == null) {
            ReceiverToggler.disableReceiver(this);
        } else if (registered) {
            AppContext.context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isEvent(intent)) {
            RoutineService.onEvent(event);
        }
    }
}
