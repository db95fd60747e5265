/*
 * Builds the schema from the Table enum. Each constant lists its column groups, and
 * createStatement and alterStatements turn them into SQL through SqlHelper and VersionInfo. A
 * lazily created singleton owns one SQLiteOpenHelper, which creates every table on first open and
 * alters them when the version changes. insert and query are thin wrappers over the writable
 * database, and interval readers get a second StorableRecord that shares the same database but
 * carries the IntervalContract marker.
 */
package com.raltatia.datacollection.measurements.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.helpers.SqlHelper.SuffixMode;
import com.raltatia.datacollection.measurements.CellInfo;
import com.raltatia.datacollection.measurements.SessionMeasurement;
import com.raltatia.datacollection.measurements.SpeedTestRecord;
import com.raltatia.datacollection.measurements.accounting.VersionInfo;
import com.raltatia.datacollection.measurements.checks.CellIdentityProvider;
import com.raltatia.datacollection.measurements.checks.DataUsageProvider;
import com.raltatia.datacollection.measurements.checks.HumiditySensorData;
import com.raltatia.datacollection.measurements.checks.LightResult;
import com.raltatia.datacollection.measurements.checks.LocationHelper;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.checks.ReportBuilder;
import com.raltatia.datacollection.measurements.contracts.IntervalContract;
import com.raltatia.datacollection.measurements.contracts.StorableRecord;
import com.raltatia.datacollection.measurements.video.MeasurementRecord;

import java.util.List;
import java.util.Locale;

/**
 * The SDK's store: one database with a table per stored measurement type, each table made of the
 * columns its record writes, plus the versions every record carries.
 */
public class MeasurementDatabase implements StorableRecord {

    private static final String TAG = MeasurementDatabase.class.getSimpleName();
    /**
     * File name of the database; a different name would open a new, empty store.
     */
    private static final String DATABASE_NAME = "datacollection";

    /**
     * Created by the first getInstance call; AppContext.context must be set by then.
     */
    private static MeasurementDatabase instance;
    /**
     * Created with the class, but opens nothing until its getDatabase is called.
     */
    private static final IntervalTables intervalTables = new IntervalTables();

    private final DbHelper dbHelper;

    /**
     * A table per stored measurement type, named after the type in lower case. Interval tables keep
     * every column with the START and the END suffix.
     */
    enum Table {
        /**
         * Most tables put the phone-state group before their own columns; CELL, SESSION and SPEED
         * list only their own.
         */
        LOCATION(SuffixMode.NO_SESSION_SUFFIXES, PhoneStateProvider.PhoneStateField.values(), LocationHelper.LocationField.values()),
        LIGHT(SuffixMode.NO_SESSION_SUFFIXES, PhoneStateProvider.PhoneStateField.values(), LightResult.LightColumn.values()),
        HUMIDITY(SuffixMode.NO_SESSION_SUFFIXES, PhoneStateProvider.PhoneStateField.values(), HumiditySensorData.HumidityField.values()),
        DATA_USAGE(SuffixMode.NO_SESSION_SUFFIXES, PhoneStateProvider.PhoneStateField.values(), DataUsageProvider.DataUsageField.values()),
        CELL(SuffixMode.NO_SESSION_SUFFIXES, CellInfo.COLUMNS),
        CORE_X_WIFISCAN(SuffixMode.NO_SESSION_SUFFIXES, PhoneStateProvider.PhoneStateField.values(), CellIdentityProvider.MeasurementKey.values(), LocationHelper.LocationField.values()),
        CORE_X_REPORT(SuffixMode.NO_SESSION_SUFFIXES, PhoneStateProvider.PhoneStateField.values(), ReportBuilder.ReportField.values()),
        SESSION(SuffixMode.ADD_SESSION_SUFFIXES, SessionMeasurement.COLUMNS),
        SPEED(SuffixMode.NO_SESSION_SUFFIXES, SpeedTestRecord.columns()),
        VIDEO(SuffixMode.NO_SESSION_SUFFIXES, PhoneStateProvider.PhoneStateField.values(), MeasurementRecord.VideoColumn.values());

        final SuffixMode suffixMode;
        /**
         * One array per group, kept in the order given, which is also the column order in create
         * table.
         */
        final ColumnDefinition[][] columns;

        Table(SuffixMode suffixMode, ColumnDefinition[]... columns) {
            this.suffixMode = suffixMode;
            this.columns = columns;
        }

        String getName() {
            return name().toLowerCase(Locale.US);
        }

        String createStatement() {
            // Example for LIGHT: create table light (_id INTEGER PRIMARY KEY
            // AUTOINCREMENT,<version columns>,<phone-state columns>,<light columns>), with each
            // group adding one comma.
            StringBuilder statement = new StringBuilder("create table " + getName()
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + VersionInfo.columnDefinitions(suffixMode));
            for (ColumnDefinition[] group : columns) {
                statement.append(",").append(SqlHelper.buildColumnDefinitions(group, suffixMode));
            }
            return statement.append(")").toString();
        }

        /**
         * The arguments come new version first, the reverse of onUpgrade's order. The version
         * columns' statements come first, then those of each group in turn.
         */
        List<String> alterStatements(int newVersion, int oldVersion) {
            List<String> statements = VersionInfo.alterStatements(newVersion, oldVersion, getName(), suffixMode);
            for (ColumnDefinition[] group : columns) {
                statements.addAll(SqlHelper.buildAlterStatements(newVersion, oldVersion, getName(), group, suffixMode));
            }
            return statements;
        }
    }

    private MeasurementDatabase(Context context) {
        dbHelper = new DbHelper(context);
    }

    /**
     * Synchronized so that two threads cannot each build a helper for the same file.
     */
    public static synchronized MeasurementDatabase getInstance() {
        if (instance == null) {
            instance = new MeasurementDatabase(AppContext.context);
        }
        return instance;
    }

    /**
     * The store as seen by the readers of interval tables, which find their time column under the
     * START suffix.
     */
    public static StorableRecord getIntervalInstance() {
        return intervalTables;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper opens and caches the database on the first call and runs onCreate or
        // onUpgrade then; later calls get the same open database.
        return dbHelper.getWritableDatabase();
    }

    /**
     * @return the new row id, or -1 when the row could not be written
     */
    public long insert(String tableName, ContentValues values) {
        long rowId = getDatabase().insert(tableName, null, values);
        Logger.log(TAG, "insert into ", tableName, " row ", rowId);
        return rowId;
    }

    /**
     * Every row of the table, oldest first.
     */
    public Cursor query(String tableName) {
        // _id is AUTOINCREMENT, so ids only grow and sorting by them gives insertion order. Every
        // column is returned, and the caller closes the cursor.
        return getDatabase().query(tableName, null, null, null, null, null, "_id");
    }

    /**
     * Differs from the main store only by the marker interface; reads and writes go to the
     * singleton's database.
     */
    static class IntervalTables implements StorableRecord, IntervalContract {
        @Override
        public SQLiteDatabase getDatabase() {
            return getInstance().getDatabase();
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // The database version is the SDK's version code, so every higher version code
            // triggers onUpgrade.
            super(context, DATABASE_NAME, null, (Integer) VersionInfo.getValue(VersionInfo.VersionInfoKey.DC_VRS_CODE));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, for a new file, and creates every table in the enum.
            for (Table table : Table.values()) {
                db.execSQL(table.createStatement());
            }
        }

        /**
         * Adds the columns that came after the old version; a table that cannot take them is made
         * anew.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (Table table : Table.values()) {
                try {
                    // Statements run in order; a failure leaves the earlier ones applied until the
                    // table is dropped below.
                    for (String statement : table.alterStatements(newVersion, oldVersion)) {
                        db.execSQL(statement);
                    }
                } catch (SQLException e) {
                    Logger.logError(TAG, e, "upgrade of " + table.getName());
                    // Dropping and recreating loses only this table's rows; the other tables keep
                    // theirs, and their own alters still run.
                    db.execSQL("drop table if exists " + table.getName());
                    db.execSQL(table.createStatement());
                }
            }
        }
    }
}
