/*
 * Turns the age of the stored location into a scheduling event and adds no columns of its own.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;
import android.location.Location;

import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.schedules.EventScheduler;

public class RecentLocationResult implements MeasurementResult {
    private Boolean valid = true;

    @Override
    public EventScheduler.Event getEvent() {
        Location location = LocationHelper.getStoredLocation();

        if (location == null) {
            return EventScheduler.Event.LACKS_RECENT_LOCATION;
        }

        // Age is now minus the fix time, and 600000 ms is 10 minutes. A fix from 9 minutes ago
        // (540000) gives HAS_RECENT_LOCATION, one from 11 minutes ago gives LACKS_RECENT_LOCATION,
        // and a fix time in the future gives a negative age that counts as recent.
        long millisecondsSinceMeasurement = System.currentTimeMillis() - location.getTime();
        boolean isLocationRecent = millisecondsSinceMeasurement <= 600000;

        return isLocationRecent
                ? EventScheduler.Event.HAS_RECENT_LOCATION
                : EventScheduler.Event.LACKS_RECENT_LOCATION;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        return values;
    }
}
