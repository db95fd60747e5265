/*
 * Registers for the screen-on broadcast on AppContext.context while started and reports SCREEN_ON
 * for every one, since isEvent keeps its default.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.EventScheduler.Event;

/**
 * Description: Reports SCREEN_ON when the screen is turned on.
 */
public class ScreenOnMonitor extends BroadcastMonitor {

    private static final ScreenOnMonitor instance = new ScreenOnMonitor();

    public ScreenOnMonitor() {
        super(Event.SCREEN_ON, Intent.ACTION_SCREEN_ON);
    }

    public static ScreenOnMonitor getInstance() {
        return instance;
    }
}
