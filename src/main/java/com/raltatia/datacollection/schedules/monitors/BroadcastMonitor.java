/*
 * Turns matching broadcasts into RoutineService.onEvent calls for one fixed event. start and
 * cancel switch delivery on or off, either by toggling a declared receiver or by registering on
 * AppContext.context. onReceive passes each intent through isEvent before reporting, and
 * subclasses override only that check or add work before super.onReceive.
 */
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
 * with an action registers itself on the SDK context while it is started (once per context, so a
 * new SDK context gets its own registration); one without is declared in the manifest and is
 * enabled while it is started.
 */
abstract class BroadcastMonitor extends BroadcastReceiver implements EventMonitor {

    private final Event event;
    /**
     * Null means the receiver is declared and only toggled; registeredOn then stays null.
     */
    private final String action;
    /**
     * The context this receiver is registered on, or null. It is compared by identity with
     * AppContext.context, so start never registers twice on the same context and cancel only
     * unregisters where it registered.
     */
    private Context registeredOn;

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
        } else if (registeredOn != AppContext.context) {
            AppContext.context.registerReceiver(this, new IntentFilter(action));
            registeredOn = AppContext.context;
        }
    }

    @Override
    public synchronized void cancel() {
        if (action == null) {
            ReceiverToggler.disableReceiver(this);
        } else if (registeredOn == AppContext.context) {
            AppContext.context.unregisterReceiver(this);
            registeredOn = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Subclasses narrow a shared action here; e.g. WifiOnMonitor and WifiOffMonitor both get
        // the Wi-Fi state broadcast, but each passes only its own state.
        if (isEvent(intent)) {
            RoutineService.onEvent(event);
        }
    }
}
