/*
 * Stores speed test results in one SQLite table, speed, and answers queries over it: latest, by
 * id, within a time period, counts, best and worst, and the failure rate. getInstance creates the
 * helper and opens the database once. Instance methods read the static database directly, so they
 * work only after getInstance has run, which getDatabase ensures for StorableRecord callers.
 * Columns come from VersionInfo, SpeedTestRecord and SpeedColumn. Upgrades combine the ALTER
 * statements of all three, and if one fails, the table is dropped and recreated.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.contracts.StorableRecord;
import com.raltatia.datacollection.measurements.SpeedTestRecord;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.utils.DateTimeUtils;

public class SpeedDatabase implements StorableRecord {

    @Override
    public SQLiteDatabase getDatabase() {
        // getInstance runs first so the static database is open before it is returned.
        getInstance();
        return database;
    }

    /**
     * Each constant carries the schema version it was added in, in the same numbering as
     * SpeedDbHelper.DB_VERSION, and SqlHelper receives it with the old and new versions when
     * building upgrade statements.
     */
    public enum SpeedColumn implements com.raltatia.datacollection.helpers.ColumnDefinition {

        KEY_USER_CHOSEN_NAME(String.class, 3021000),
        KEY_APP_PERFORMANCE(String.class, 3022000);

        final Class type;
        final int version;


        private SpeedColumn(Class type, int version) {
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

        private static String createTableColumns() {
            return com.raltatia.datacollection.helpers.SqlHelper.buildColumnDefinitions(values(),
                    com.raltatia.datacollection.helpers.SqlHelper.SuffixMode.NO_SESSION_SUFFIXES);
        }

        public static List<String> buildColumnList(int newVersion, int oldVersion, String tableName,
                                                   com.raltatia.datacollection.helpers.SqlHelper.SuffixMode suffixMode) {
            return com.raltatia.datacollection.helpers.SqlHelper.buildAlterStatements(newVersion, oldVersion, tableName, values(), suffixMode);
        }

    }

    private static enum SpeedRank {

        BEST, WORST
    }

    private static SpeedDatabase instance;

    private static SpeedDbHelper dbHelper;
    private static SQLiteDatabase database;

    private SpeedDatabase() {
        dbHelper = new SpeedDbHelper(Application.getAppContext());
    }


    /**
     * The lock is taken only while instance or database is null; the inner checks make sure a
     * single instance is created and the database is opened once.
     */
    public static SpeedDatabase getInstance() {
        if (instance == null || database == null) {
            synchronized (SpeedDatabase.class) {
                if (instance == null) {
                    instance = new SpeedDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }

        return instance;
    }


    private static List<String> createTableStatements() {
        List<String> result = new ArrayList<>();
        // One create statement: an autoincrement _id key, then the VersionInfo, SpeedTestRecord
        // and SpeedColumn definitions, all without session suffixes, the same mode onUpgrade uses.
        result.add("create table speed (" + SQLiteHelper.TABLE_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                com.raltatia.datacollection.measurements.accounting.VersionInfo.columnDefinitions(com.raltatia.datacollection.helpers.SqlHelper.SuffixMode.NO_SESSION_SUFFIXES) + "," +
                SpeedTestRecord.columnDefinitions(com.raltatia.datacollection.helpers.SqlHelper.SuffixMode.NO_SESSION_SUFFIXES) + "," +
                SpeedColumn.createTableColumns() + " )");

        return result;
    }

    public long getMaxId() {

        final SQLiteStatement maxIdStatement = database.compileStatement("select max(" + SQLiteHelper.TABLE_ROW_ID + ") from " + SQLiteHelper.TABLE_SPEED);
        return maxIdStatement.simpleQueryForLong();
    }

    public long insertMeasurement(SpeedTestRecord measurement) {

        long rowId = -1;
        if (measurement == null) {
            Logger.log("SpeedDatabase", "Attempt to insert a null measurement in DB");
        } else {
            // VersionInfo fills a fresh ContentValues and the measurement adds its own values to
            // it, so one row holds both. The result is the new row id, or -1 for a null
            // measurement or a failed insert.
            final ContentValues values = measurement.toContentValues(com.raltatia.datacollection.measurements.accounting.VersionInfo.toContentValues(new ContentValues()));
            rowId = database.insert(SQLiteHelper.TABLE_SPEED, null, values);
        }
        return rowId;
    }

    public SpeedDatabase updateUserChosenName(int rowId, String newName) {

        ContentValues values = new ContentValues();
        values.put(SpeedColumn.KEY_USER_CHOSEN_NAME.getColumnName(), newName);

        // The numeric id is inlined in the where clause; an id with no row changes nothing.
        // Returning this allows chained updates.
        database.update(SQLiteHelper.TABLE_SPEED, values, SQLiteHelper.TABLE_ROW_ID + "=" + rowId, null);

        return this;
    }

    public SpeedTestResult getById(long id) {

        // Returns null when no row has this id or building the result throws; the cursor is closed
        // in either case.
        SpeedTestResult result = null;
        String selectQuery = "select * from " + SQLiteHelper.TABLE_SPEED + " where " + SQLiteHelper.TABLE_ROW_ID + "=" + id;

        Cursor cursor = database.rawQuery(selectQuery, null);
        try {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new SpeedTestResult(cursor);
                }
            }

        } catch (Exception e) {
            Logger.logError("SpeedDatabase", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public SpeedTestResult getLatest() {

        SpeedTestResult result = null;

        // The subquery picks the highest _id, which with AUTOINCREMENT is the most recently
        // inserted row still present.
        String query = "select * from " + SQLiteHelper.TABLE_SPEED + " where " + SQLiteHelper.TABLE_ROW_ID + "= (select max(" + SQLiteHelper.TABLE_ROW_ID + ") from " + SQLiteHelper.TABLE_SPEED + ")";

        Cursor cursor = database.rawQuery(query, null);
        try {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new SpeedTestResult(cursor);
                }
            }

        } catch (Exception e) {
            Logger.logError("SpeedDatabase", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    /**
     * DAY starts from DateTimeUtils.startOfDay(now); other periods go back getMillis() from now.
     * Only rows strictly newer than fromTime are returned, newest first.
     */
    public List<SpeedTestResult> getSince(DateTimeUtils.TimePeriod timePeriod) {

        long now = System.currentTimeMillis();
        long fromTime;
        if (timePeriod == DateTimeUtils.TimePeriod.DAY) {
            fromTime = DateTimeUtils.startOfDay(now);
        } else {
            // Example: for a period whose getMillis is 3,600,000, a call at time 10,000,000 keeps
            // rows whose TIME is above 6,400,000.
            fromTime = now - timePeriod.getMillis();
        }

        String query = "select * from " + SQLiteHelper.TABLE_SPEED +
                " where " + PhoneStateProvider.PhoneStateField.TIME.getColumnName() + " >" + fromTime +
                " order by " + SQLiteHelper.TABLE_ROW_ID + " desc";

        final Cursor cursor = database.rawQuery(query, null);

        List<SpeedTestResult> results = new ArrayList<>();
        if (cursor != null) {
            // readCursor catches its own exceptions, so a failure partway through yields the rows
            // read so far; the cursor is closed here, not in readCursor.
            results = readCursor(cursor);
            cursor.close();
        }

        return results;
    }

    private List<SpeedTestResult> readCursor(Cursor cursor) {

        List<SpeedTestResult> results = new ArrayList<>();
        try {

            if (cursor.moveToFirst()) {
                do {
                    results.add(new SpeedTestResult(cursor));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Logger.logError("SpeedDatabase", e);
        }
        return results;
    }

    public long getCount() {

        long result;
        try {
            final SQLiteStatement statement = database.compileStatement("select count(*) from " + SQLiteHelper.TABLE_SPEED);
            result = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            Logger.logError("SpeedDatabase", e, "SQLiteDoneException, likely caused by empty DB");
            result = 0;
        }
        return result;
    }

    public long getFirstTime() {
        long result;
        try {
            // simpleQueryForLong throws SQLiteDoneException when no row comes back, so an empty
            // table gives 0. There is no order by, so this is whichever row SQLite returns first.
            final SQLiteStatement statement = database.compileStatement("select time from " + SQLiteHelper.TABLE_SPEED + " limit 1");
            result = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            Logger.logError("SpeedDatabase", e, "SQLiteDoneException, likely caused by empty DB");
            result = 0;
        }

        return result;
    }

    public long getDistinctLocationCount() {

        long result;
        try {
            // Counts grid cells rather than exact points: coordinates are multiplied by 50 and
            // truncated to integers, so each cell is 0.02 degrees on a side. Example: latitudes
            // 48.851 and 48.859 become 2442.55 and 2442.95, both truncate to 2442, and count once
            // when their longitudes also share a cell.
            final SQLiteStatement statement = database.compileStatement("select count(*) from (select cast(LATITUDE*50 as integer), cast(LONGITUDE*50 as integer) from " + SQLiteHelper.TABLE_SPEED + " group by 1,2) aaa");
            result = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            Logger.logError("SpeedDatabase", e, "SQLiteDoneException, likely caused by empty DB");
            result = 0;
        }
        return result;
    }

    public SpeedTestResult getBest() {
        return getExtreme(SpeedRank.BEST);
    }

    public SpeedTestResult getWorst() {
        return getExtreme(SpeedRank.WORST);
    }

    /**
     * Finds the largest (BEST) or smallest (WORST) sum of trimmed download and upload speeds, then
     * the first _id whose sum equals it, and loads that row with getById. Ties go to whichever row
     * limit 1 returns. If the id query returns no row, the result is null.
     */
    private SpeedTestResult getExtreme(SpeedRank rank) {

        String maxMinStatement = rank == SpeedRank.BEST ? "max" : "min";
        String baseQuery = "select " + maxMinStatement + "(sp_dl_speed_trimmed + sp_ul_speed_trimmed) from " + SQLiteHelper.TABLE_SPEED;
        long id;
        try {
            final SQLiteStatement maxStatement = database.compileStatement(baseQuery);
            final long max = maxStatement.simpleQueryForLong();

            final SQLiteStatement idStatement = database.compileStatement("select " + SQLiteHelper.TABLE_ROW_ID + " from " + SQLiteHelper.TABLE_SPEED + " where sp_dl_speed_trimmed + sp_ul_speed_trimmed=" + max + " limit 1");
            id = idStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            Logger.logError("SpeedDatabase", e, "SQLiteDoneException, likely caused by empty DB");
            return null;
        }

        return getById(id);
    }

    public float getSuccessRate() {
        return 1f - getFailureRate();
    }

    public float getFailureRate() {

        float result;
        try {
            // Rows with NETWORK_CONNECTION_TYPE 0 count as failures. Example: 2 of 8 rows give
            // 0.25, so getSuccessRate gives 0.75; an empty table gives 0 here and 1 for the
            // success rate.
            final SQLiteStatement failureCountStatement = database.compileStatement("select count(*) from " + SQLiteHelper.TABLE_SPEED + " where NETWORK_CONNECTION_TYPE=0");
            float failureCount = failureCountStatement.simpleQueryForLong() * 1f;

            long count = getCount();
            result = count == 0 ? 0 : failureCount / count;
        } catch (SQLiteDoneException e) {
            Logger.logError("SpeedDatabase", e, "SQLiteDoneException, likely caused by empty DB");
            result = 0;
        }

        return result;
    }

    public SpeedDatabase updateAppPerformance(long id, String appsJson) {

        ContentValues values = new ContentValues();
        // Stores the JSON text in KEY_APP_PERFORMANCE of the row with this id and returns this for
        // chaining.
        values.put(SpeedColumn.KEY_APP_PERFORMANCE.name(), appsJson);

        database.update(
                SpeedDatabase.SQLiteHelper.TABLE_SPEED,
                values,
                SpeedDatabase.SQLiteHelper.TABLE_ROW_ID + "=" + id,
                null);

        return this;
    }

    public boolean deleteById(int id) {

        int deleted = database.delete(SQLiteHelper.TABLE_SPEED, SQLiteHelper.TABLE_ROW_ID + "=" + id, null);
        // True when at least one row with this _id was removed.
        return deleted > 0;
    }


    private static final class SQLiteHelper {
        static final String TABLE_SPEED = "speed";
        static final String TABLE_ROW_ID = "_id";


    }

    private static class SpeedDbHelper extends SQLiteOpenHelper {

        /**
         * Uses the same numbering as the column versions; raising it triggers onUpgrade, while
         * lowering it triggers onDowngrade, which discards every stored result.
         */
        public static final int DB_VERSION = 3029000;

        SpeedDbHelper(Context context) {

            // The file is named speed_frontend, apart from the table name speed.
            super(context, "speed_frontend", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final List<String> createStatements = SpeedDatabase.createTableStatements();
            for (String statement : createStatements) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log("SpeedDatabase", "Will try to downgrade");
            recreateTable(db);
        }

        private void recreateTable(SQLiteDatabase db) {
            // Dropping loses every stored result before onCreate builds the empty table again.
            db.execSQL("drop table " + SQLiteHelper.TABLE_SPEED);
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log("SpeedDatabase", "Will try to upgrade");

            final com.raltatia.datacollection.helpers.SqlHelper.SuffixMode suffixMode = com.raltatia.datacollection.helpers.SqlHelper.SuffixMode.NO_SESSION_SUFFIXES;

            // The list returned by SpeedTestRecord collects the VersionInfo and SpeedColumn
            // statements too, and all of them run in that order.
            List<String> alterStatements = SpeedTestRecord.alterStatements(newVersion, oldVersion, SQLiteHelper.TABLE_SPEED, suffixMode);

            List<String> versionAlterations = com.raltatia.datacollection.measurements.accounting.VersionInfo.alterStatements(newVersion, oldVersion, SQLiteHelper.TABLE_SPEED, suffixMode);
            alterStatements.addAll(versionAlterations);

            List<String> speedAlterations = SpeedColumn.buildColumnList(newVersion, oldVersion, SQLiteHelper.TABLE_SPEED, suffixMode);
            alterStatements.addAll(speedAlterations);

            try {
                for (String upgradeStatement : alterStatements) {
                    db.execSQL(upgradeStatement);
                }
            } catch (SQLException e) {
                Logger.logError("SpeedDatabase", e, "SQL exception caught.");
                recreateTable(db);
            }
        }
    }
}
