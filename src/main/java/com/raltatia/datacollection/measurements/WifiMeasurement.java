/*
 * attach creates a WifiRecord, whose field initializers read the Wi-Fi connection and the stored
 * location at that moment, not when the row is written. getRecord writes that record to the table,
 * ends the measurement and returns it; the update interval is zero.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.checks.CellIdentityProvider;
import com.raltatia.datacollection.measurements.checks.LocationHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.schedules.EventScheduler;

/**
 * Reads the Wi-Fi connection where the device is (the last stored location) and stores it as one
 * row.
 */
public class WifiMeasurement extends StoredMeasurement implements ProgressMeasurement {

    private WifiRecord record;

    @Override
    public void attach(MeasurementContext context) {
        record = new WifiRecord();
    }

    @Override
    public MeasurementResult getRecord() {
        store(record);
        finish();
        return record;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.CORE_X_WIFISCAN;
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    static class WifiRecord implements MeasurementResult {
        private final CellIdentityProvider wifi = new CellIdentityProvider(AppContext.context);
        private final LocationHelper location = LocationHelper.readFromPreferences();

        @Override
        public ContentValues toContentValues(ContentValues values) {
            wifi.toContentValues(values);
            // The Wi-Fi values go in first and the location second, into the same ContentValues.
            // When readFromPreferences gave null, a new LocationHelper's values are written
            // instead, so the location columns are put either way.
            return location == null ? new LocationHelper().toContentValues(values) : location.toContentValues(values);
        }

        @Override
        public EventScheduler.Event getEvent() {
            return EventScheduler.Event.EMPTY;
        }
    }
}
