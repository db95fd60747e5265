/*
 * Registers for the screen-off broadcast on AppContext.context while started and reports
 * SCREEN_OFF for every one, since isEvent is left at its default.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports SCREEN_OFF when the screen is turned off.
 */
public class ScreenOffMonitor extends BroadcastMonitor {

    private static final ScreenOffMonitor instance = new ScreenOffMonitor();

    public ScreenOffMonitor() {
        super(Event.SCREEN_OFF, Intent.ACTION_SCREEN_OFF);
    }

    public static ScreenOffMonitor getInstance() {
        return instance;
    }
}
