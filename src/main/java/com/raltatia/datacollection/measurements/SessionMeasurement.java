/*
 * attach takes a snapshot of the versions, phone state, service state and session name.
 * onMeasurementFinished takes a second snapshot with the same name and inserts one row holding
 * both, each key suffixed _START or _END, into MeasurementDatabase under getName(). The start
 * snapshot is cleared after the insert, so a second finish stores nothing more.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.DatabaseProvider;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.accounting.VersionInfo;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.checks.ServiceStateProvider;
import com.raltatia.datacollection.measurements.tables.MeasurementDatabase;

/**
 * A session (screen on, a call, the charger connected) from the event that starts its routine to
 * the one that ends it. One row is stored when it ends, with each column taken at the start and at
 * the end.
 */
public class SessionMeasurement extends StoredMeasurement {

    /**
     * The columns kept at the start and at the end, besides the versions.
     */
    public static final ColumnDefinition[][] COLUMNS = {
            PhoneStateProvider.PhoneStateField.values(),
            ServiceStateProvider.ServiceStateField.values(),
            SessionField.values()};

    /**
     * Not null between attach and the first finish. A second attach before finish replaces it, and
     * the earlier start is lost.
     */
    private ContentValues start;

    /**
     * The context's trigger is the routine's name, which tells the kind of session.
     */
    @Override
    public void attach(MeasurementContext context) {
        start = snapshot(context.getTrigger());
    }

    private static ContentValues snapshot(String session) {
        // VersionInfo columns come first, so each snapshot records the versions in force at that
        // moment.
        ContentValues values = VersionInfo.toContentValues(new ContentValues());
        new PhoneStateProvider().toContentValues(values);
        new ServiceStateProvider(AppContext.context).toContentValues(values);
        // The session name is stored as a column of its own, so both halves of the row carry it.
        return SqlHelper.putValue(values, SessionField.SESSION.getColumnName(), session);
    }

    private static ContentValues withSuffix(ContentValues target, ContentValues values, MeasurementType.KeySuffix suffix) {
        // Copies every key with the suffix added. For example, a SESSION value equal to the
        // trigger becomes SESSION_START in the target.
        for (String key : values.keySet()) {
            SqlHelper.putValue(target, key + suffix.getSuffix(), values.get(key));
        }
        return target;
    }

    /**
     * Stores the session when it ends; a session that never started stores nothing.
     */
    @Override
    public void onMeasurementFinished() {
        if (start != null) {
            // The end snapshot reuses the name saved at the start, because the context is not
            // kept.
            ContentValues end = snapshot(start.getAsString(SessionField.SESSION.getColumnName()));
            ContentValues row = withSuffix(new ContentValues(), start, MeasurementType.KeySuffix.START);
            // The start half is copied first, then the end half is added to the same ContentValues
            // before the single insert.
            MeasurementDatabase.getInstance().insert(getName(), withSuffix(row, end, MeasurementType.KeySuffix.END));
            // Cleared so that a repeated finish inserts no duplicate row.
            start = null;
        }
        // super runs even when nothing was stored, so listeners are always told.
        super.onMeasurementFinished();
    }

    /**
     * The session table keeps its time under the START suffix.
     */
    @Override
    public DatabaseProvider getDatabaseProvider() {
        return MeasurementDatabase.getIntervalInstance();
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.SESSION;
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    public enum SessionField implements ColumnDefinition {
        /**
         * The column name is the constant's own name and its values are strings. The number is
         * what getAddedInVersion reports.
         */
        SESSION(3000000, String.class);

        final int version;
        final Class type;

        SessionField(int version, Class type) {
            this.version = version;
            this.type = type;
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
