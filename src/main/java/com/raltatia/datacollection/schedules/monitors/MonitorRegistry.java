/*
 * Keeps no fields. refresh takes the last fix and the place and time of the last change from
 * PreferenceManager, and on a new change it saves both before reporting.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.location.Location;

import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;
import com.raltatia.datacollection.schedules.EventScheduler.Event;
import com.raltatia.datacollection.schedules.monitors.LocationMonitor.LatLng;

/**
 * Description: Reports SIGNIFICANT_LOCATION_AND_TIME_CHANGE when, on a location refresh, the last
 * known location differs from the one of the last change and at least the minimum Wi-Fi scan
 * interval has passed since then.
 */
public class MonitorRegistry extends BaseMonitor {

    private static final MonitorRegistry instance = new MonitorRegistry();

    private MonitorRegistry() {
        super(Event.SIGNIFICANT_LOCATION_AND_TIME_CHANGE);
    }

    public static MonitorRegistry getInstance() {
        return instance;
    }

    public void refresh() {
        PreferenceManager preferences = PreferenceManager.getInstance();
        Location location = preferences.getLastKnownLocation();
        LatLng last = preferences.getLastLocation();
        long now = System.currentTimeMillis();
        // Any one gate returns early: a fix with time 0, coordinates exactly equal to the stored
        // ones, or too little time since the last change. E.g. with a 600000 ms minimum and the
        // last change at 1000000, a refresh at 1400000 is skipped.
        if (location.getTime() == 0
                || (location.getLatitude() == last.latitude && location.getLongitude() == last.longitude)
                || now - preferences.getSignificantChangeLastTime() < ConfigurationManager.getInstance().getConfiguration().getMinimumWifiscanIntervalMs()) {
            return;
        }
        // Stored before report so that the next refresh measures distance and time from this
        // change.
        preferences.setLastLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        preferences.setSignificantChangeLastTime(now);
        report();
    }
}
