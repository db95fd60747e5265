/*
 * Captures the wall-clock time when constructed and writes that single value as the TIME column.
 * getTimestamp returns the same value, so the stored time is when the provider was created, not
 * when toContentValues runs.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;

/**
 * The time a record was taken, in milliseconds since the epoch.
 */
public class PhoneStateProvider implements MeasurementComponent {

    private final long timestamp;

    public PhoneStateProvider() {
        // Taken once; later calls to getTimestamp or toContentValues never refresh it.
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Writes only TIME; other entries already in values are left as they were.
        return SqlHelper.putValue(values, PhoneStateField.TIME.getColumnName(), timestamp);
    }

    public enum PhoneStateField implements ColumnDefinition {
        TIME(Long.class, 3000000);

        final Class type;
        final int version;

        PhoneStateField(Class type, int version) {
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
