/*
 * Collects one location fix and three flags about location settings, then flattens them into
 * database columns through toContentValues, always emitting every LocationField. Callers fill it
 * through the setters and may store the fix with saveToPreferences. readFromPreferences or
 * getStoredLocation later rebuild a helper from the stored fix. A rebuilt helper gets the current
 * time as its received time and has no enabled flag or settings status. getEvent always reports
 * EMPTY.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;
import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;
import com.raltatia.datacollection.schedules.EventScheduler;

/**
 * A location fix with the time it was obtained, whether mock locations are allowed, whether
 * location is switched on and the result of the location settings check. The last fix is kept in
 * the preferences.
 */
public class LocationHelper implements MeasurementResult, MeasurementComponent {

    private Location location;
    private long receivedTime;
    private boolean mockLocation;
    /**
     * Boxed so that an unset value is written as null rather than false, unlike mockLocation,
     * which defaults to false.
     */
    private Boolean locationEnabled;
    private Status settingsStatus;

    /**
     * receivedTime must be in milliseconds on the same clock as Location.getTime(), because
     * LOC_AGE subtracts the two.
     */
    public void setLocation(Location location, long receivedTime) {
        this.location = location;
        this.receivedTime = receivedTime;
    }

    public Location getLocation() {
        return location;
    }

    public void setMockLocation(boolean mockLocation) {
        this.mockLocation = mockLocation;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setSettingsStatus(Status settingsStatus) {
        this.settingsStatus = settingsStatus;
    }

    /**
     * True once the settings check has found the settings good for a balanced-power request.
     */
    public boolean useBalancedAccuracy() {
        // A null status means the check has not run, which counts as not balanced.
        return settingsStatus != null && settingsStatus.getStatusCode() == 0;
    }

    /**
     * Only the fix and the mock flag are stored; the enabled flag, the settings status and the
     * received time are lost.
     */
    public void saveToPreferences() {
        PreferenceManager.getInstance().setLastKnownLocation(location, mockLocation);
    }

    /**
     * The fix last saved, or null when none was saved.
     */
    public static LocationHelper readFromPreferences() {
        Location stored = PreferenceManager.getInstance().getLastKnownLocation();
        // A stored time of zero is how the absence of a saved fix is recognised.
        if (stored.getTime() == 0) {
            return null;
        }
        LocationHelper helper = new LocationHelper();
        // The received time is reset to now, so LOC_AGE for a restored fix is the time elapsed
        // since the fix was taken. For example, a fix timed 60 000 ms before this read gives a
        // LOC_AGE of 60 000.
        helper.setLocation(stored, System.currentTimeMillis());
        // The mock flag is recovered from the isFromMockProvider extra; with no extras it is
        // false.
        helper.setMockLocation(stored.getExtras() != null && stored.getExtras().getBoolean("isFromMockProvider"));
        return helper;
    }

    /**
     * The location last saved, or null.
     */
    public static Location getStoredLocation() {
        LocationHelper stored = readFromPreferences();
        return stored == null ? null : stored.getLocation();
    }

    private Object getFieldValue(LocationField field) {
        // The settings fields are answered first because they do not need a fix; with no fix,
        // every remaining field is null.
        switch (field) {
            case LOC_MOCK_ENABLED:
                return mockLocation;
            case LOC_ENABLED:
                return locationEnabled;
            case LOC_SETTINGS_STATUS:
                return settingsStatus == null ? null : settingsStatus.getStatusCode();
        }
        if (location == null) {
            return null;
        }
        switch (field) {
            case LATITUDE:
                return location.getLatitude();
            case LONGITUDE:
                return location.getLongitude();
            case LOC_ACCURACY:
                return location.getAccuracy();
            case LOC_AGE:
                // Example: a fix time of 1 000 000 and a received time of 1 004 500 give 4 500 ms.
                return receivedTime - location.getTime();
            case LOC_PROVIDER:
                return location.getProvider();
        }
        return null;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Every field is passed, so absent values still reach SqlHelper.putValue as null.
        for (LocationField field : LocationField.values()) {
            SqlHelper.putValue(values, field.getColumnName(), getFieldValue(field));
        }
        return values;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }

    /**
     * LOC_AGE is how old the fix was when it was obtained, in milliseconds.
     */
    public enum LocationField implements ColumnDefinition {
        LATITUDE(Double.class, 3000000),
        LONGITUDE(Double.class, 3000000),
        LOC_ACCURACY(Float.class, 3000000),
        LOC_AGE(Long.class, 3000000),
        LOC_PROVIDER(String.class, 3000000),
        LOC_MOCK_ENABLED(Boolean.class, 3000000),
        LOC_ENABLED(Boolean.class, 3000000),
        LOC_SETTINGS_STATUS(Integer.class, 3000000);

        final Class type;
        final int version;

        LocationField(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return type;
        }

        @Override
        public int getAddedInVersion() {
            return version;
        }
    }
}
