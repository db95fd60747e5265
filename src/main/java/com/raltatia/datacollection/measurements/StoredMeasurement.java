/*
 * Gives every stored measurement its table name, the database it uses and the write of a record.
 * The name is the measurement type in lower case, and both query and store use it as the table, so
 * a subclass's getState decides where its rows are written and read back from.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.database.Cursor;

import com.raltatia.datacollection.helpers.DatabaseProvider;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.accounting.VersionInfo;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.contracts.Measurement;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.RecordSource;
import com.raltatia.datacollection.measurements.tables.MeasurementDatabase;

import java.util.Locale;

/**
 * A measurement whose records are kept in the SDK's store, in the table named after its type, and
 * read back from there for sending.
 */
public abstract class StoredMeasurement extends BaseMeasurement implements Measurement, RecordSource {

    @Override
    public String getName() {
        // Locale.US keeps the lowercasing the same whatever the device language; SPEED, for
        // example, becomes "speed".
        return getState().name().toLowerCase(Locale.US);
    }

    @Override
    public DatabaseProvider getDatabaseProvider() {
        return MeasurementDatabase.getInstance();
    }

    @Override
    public Cursor query() {
        return MeasurementDatabase.getInstance().query(getName());
    }

    @Override
    public void setProgress(int totalCount, int currentCount) {
        Logger.log(getName(), "read ", currentCount, " of ", totalCount);
    }

    /**
     * Writes the record as a row of this measurement's table, with the time it is written and the
     * versions.
     */
    protected long store(MeasurementResult record) {
        // The phone state is put first, then the versions, then the record's own columns, all into
        // the same ContentValues, which is inserted as one row.
        ContentValues values = VersionInfo.toContentValues(new PhoneStateProvider().toContentValues(new ContentValues()));
        return MeasurementDatabase.getInstance().insert(getName(), record.toContentValues(values));
    }
}
