/*
 * Keeps the user's ordered list of chosen app names in a one-table SQLite database and mirrors it
 * in memory. Each public entry point goes through ensureInitialized, which opens the database once
 * and renumbers stored orders if they all sum to zero. It then runs sync and reloads the list, so
 * choices reflects the table as of the latest call. On the first use recorded in AppPreferences,
 * sync replaces the table with a default list built from configured apps found among launcher
 * packages, topped up with fixed names.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.helpers.SqlHelper;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.performance.AppEntry;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;

public class AppChoiceCache {

    /**
     * Each constant carries the schema version it was added in, which SqlHelper receives together
     * with the old and new versions when building the table and upgrade statements.
     */
    public enum AppChoiceColumn implements com.raltatia.datacollection.helpers.ColumnDefinition {

        KEY_NAME(String.class, 1),
        KEY_ORDER(Integer.class, 2);

        final Class type;
        final int version;

        private AppChoiceColumn(Class type, int version) {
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
            return SqlHelper.buildColumnDefinitions(values(), SqlHelper.SuffixMode.NO_SESSION_SUFFIXES);
        }

        public static List<String> buildColumnList(int newVersion, int oldVersion, String tableName) {
            return SqlHelper.buildAlterStatements(newVersion, oldVersion, tableName, values(), SqlHelper.SuffixMode.NO_SESSION_SUFFIXES);
        }
    }

    /**
     * Fallback names appended when fewer configured apps are installed; its length also caps how
     * many configured apps computeDefaultList takes.
     */
    private static final String[] DEFAULT_APPS = new String[]{"Youtube", "Facebook", "WhatsApp"};

    private static AppChoiceCache instance;

    /**
     * Shared by all callers: dbHelper is created by the constructor, and database is opened from
     * it in ensureInitialized, so both are null until the first getInstance.
     */
    private static AppChoiceDbHelper dbHelper;
    private static SQLiteDatabase database;

    /**
     * In-memory copy of the names in KEY_ORDER order, cleared and refilled by each
     * loadFromDatabase.
     */
    private List<String> choices = new ArrayList<>();

    /**
     * Null until sync first runs, then holds the first-use flag from AppPreferences; a rebuild
     * sets it to false, so the rebuild happens at most once per instance.
     */
    private Boolean needsRebuild;


    private AppChoiceCache() {
        dbHelper = new AppChoiceDbHelper(Application.getAppContext());
    }

    /**
     * The outer check lets later calls skip the lock, and the inner checks keep two threads from
     * creating two instances or opening the database twice. reorderIfNeeded runs only right after
     * opening, but sync and the reload run on every call, so each public call reads the whole
     * table.
     */
    private static void ensureInitialized() {

        if (instance == null || database == null) {

            synchronized (AppChoiceCache.class) {
                if (instance == null) {
                    instance = new AppChoiceCache();
                }

                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                    reorderIfNeeded();
                }
            }
        }
        instance.sync();
        instance.loadFromDatabase();
    }

    private void loadFromDatabase() {

        Cursor cursor = null;
        // Locks on the same shared object as the writers, so a reload does not interleave with
        // inserts, deletes or renumbering.
        synchronized (database) {
            try {
                final String query = "select * from " + AppChoiceDbHelper.APP_CHOICE_TABLE + " order by " + AppChoiceColumn.KEY_ORDER.getColumnName();

                cursor = database.rawQuery(query, null);

                // The list is replaced by the names in KEY_ORDER order.
                choices.clear();
                if (cursor.moveToFirst()) {
                    do {
                        choices.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }

            } catch (SQLiteCantOpenDatabaseException e) {
                Logger.logExceptionWithTag("AppChoiceCache", e);
            } catch (Exception e) {
                Logger.logExceptionWithTag("AppChoiceCache", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static AppChoiceCache getInstance() {

        ensureInitialized();
        return instance;
    }

    /**
     * Returns the stored KEY_ORDER for the name, or -1 when no row matches. Example: after saveAll
     * with [A, B], getPosition("B") is 1 and getPosition("C") is -1.
     */
    public int getPosition(String choiceId) {

        ensureInitialized();
        final String query = "select " + AppChoiceColumn.KEY_ORDER.getColumnName() +
                " from " + AppChoiceDbHelper.APP_CHOICE_TABLE +
                " where " + AppChoiceColumn.KEY_NAME.getColumnName() + "=?" +
                " limit 1";

        int result = -1;
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(choiceId)});
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.logExceptionWithTag("AppChoiceCache", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Replaces the table with the given apps in array order, skipping nulls without leaving gaps.
     * Example: [A, null, B] stores A with order 0 and B with order 1. A null array leaves the
     * table untouched.
     */
    public static void saveAll(AppEntry[] apps) {

        if (apps == null) {
            return;
        }

        getInstance(); // opens the database that clearAll locks on
        clearAll();
        int newOrder = 0;
        for (int i = 0; i < apps.length; i++) {
            if (apps[i] == null) {
                continue;
            }

            insertChoice(apps[i].getAppName(), newOrder++);
        }
    }

    /**
     * ON CONFLICT REPLACE on KEY_NAME means inserting an existing name deletes its old row, so the
     * new order wins.
     */
    private static String createTableSql() {
        return "create table " + AppChoiceDbHelper.APP_CHOICE_TABLE +
                " (" + AppChoiceColumn.createTableColumns() + ", " +
                "UNIQUE(" + AppChoiceColumn.KEY_NAME + ") ON CONFLICT REPLACE )";
    }


    /**
     * If the KEY_ORDER values read from column 1 add up to zero, rows are renumbered 0, 1, 2… in
     * the order the unsorted select returned them. Example: three rows at order 0 become 0, 1 and
     * 2, while orders 0, 1, 2 sum to 3 and are left alone.
     */
    private static void reorderIfNeeded() {

        List<String> choices = new ArrayList<>();
        int sum = 0;

        synchronized (database) {
            Cursor cursor = database.rawQuery(
                    "select * from " + AppChoiceDbHelper.APP_CHOICE_TABLE, null);

            try {
                if (cursor.moveToFirst()) {
                    do {
                        choices.add(cursor.getString(0));

                        int order = cursor.getInt(1);
                        sum += order;
                    } while (cursor.moveToNext());

                    if (sum == 0) { // reorder

                        int index = 0;
                        for (String name : choices) {
                            String query = "update " + AppChoiceDbHelper.APP_CHOICE_TABLE +
                                    " set " + AppChoiceColumn.KEY_ORDER.getColumnName() + "='" + index++ + "'" +
                                    " where " + AppChoiceColumn.KEY_NAME.getColumnName() + "=?";
                            database.execSQL(query, new Object[]{String.valueOf(name)});
                        }

                    }

                }
            } catch (Exception e) {
                Logger.logExceptionWithTag("AppChoiceCache", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The name is added to the in-memory list first. The getInstance call inside the lock then
     * reloads choices from the table, and only after that is the row upserted.
     */
    public static void insertChoice(String choiceId, int order) {

        AppChoiceCache instance = getInstance();

        instance.choices.add(choiceId);

        ContentValues values = new ContentValues();
        values.put(AppChoiceColumn.KEY_NAME.getColumnName(), choiceId);
        values.put(AppChoiceColumn.KEY_ORDER.getColumnName(), order);

        synchronized (database) {
            instance = getInstance(); // Always ensures the DB has been openned
            database.insertWithOnConflict(AppChoiceDbHelper.APP_CHOICE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Deletes every row but leaves the in-memory list alone; saveAll and sync rebuild or reload it
     * afterwards. Errors are logged and swallowed.
     */
    public static void clearAll() {
        try {
            synchronized (database) {
                if (database != null) {
                    database.execSQL("delete from " + AppChoiceDbHelper.APP_CHOICE_TABLE);
                }
            }
        } catch (Exception e) {
            Logger.logExceptionWithMessage("AppChoiceCache", "deleteAllData", e);
        }
    }

    public static boolean contains(String appName) {
        AppChoiceCache cache = getInstance();
        return cache.choices.contains(appName);
    }


    private void sync() {

        if (needsRebuild == null) {
            // Only once per process
            needsRebuild = AppPreferences.getInstance().isAppChoiceFirstUse();
        }

        // On first use, the table is wiped and refilled with defaults, and the preference is
        // cleared so later processes take the load branch.
        if (needsRebuild) {
            clearAll();
            choices = computeDefaultList();
            writeList();
            AppPreferences.getInstance().setAppChoiceFirstUse(false);
            needsRebuild = false;
        } else {
            loadFromDatabase();
        }
    }

    /**
     * Writes orders 0 to n-1 in list order; a repeated name replaces its earlier row, so the later
     * position wins.
     */
    private void writeList() {
        int index = 0;
        for (String choice : choices) {
            ContentValues values = new ContentValues();
            values.put(AppChoiceColumn.KEY_NAME.getColumnName(), choice);
            values.put(AppChoiceColumn.KEY_ORDER.getColumnName(), index++);
            synchronized (database) {
                if (database != null) {
                    database.insertWithOnConflict(AppChoiceDbHelper.APP_CHOICE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }
    }

    /**
     * Takes the names of configured apps whose package is a launcher package, in config order and
     * up to DEFAULT_APPS.length of them, then fills the remaining slots from the start of
     * DEFAULT_APPS. Example: with one installed configured app, taken is 1, and DEFAULT_APPS[0]
     * and DEFAULT_APPS[1] are added to make three names. Names are not checked against each other,
     * so a configured name equal to a default appears twice.
     */
    private List<String> computeDefaultList() {

        List<String> result = new ArrayList<>();
        List<String> configuredPackages = new ArrayList<>();

        // Package names of the configured apps
        List<AppPerformance> configuredApps = PerformanceConfig.getApps(Application.getAppContext());
        for (AppPerformance app : configuredApps) {
            configuredPackages.add(app.getPackageName());
        }

        // Take the names of up to DEFAULT_APPS.length apps that are among the launcher packages
        List<String> launchers = Utils.getLauncherPackages();

        int taken = 0;
        for (int i = 0; i < configuredPackages.size(); i++) {
            String packageName = configuredPackages.get(i);
            if (launchers.contains(packageName)) {
                // configuredPackages is filled in the same order as configuredApps, so indexOf maps a
                // package back to its config entry; for a repeated package it gives the first match.
                String appName = configuredApps.get(configuredPackages.indexOf(packageName)).getName();
                result.add(appName);
                taken++;

                if (taken == DEFAULT_APPS.length) {
                    break;
                }
            }
        }

        // Fill the remaining places with the defaults
        if (taken < DEFAULT_APPS.length) {
            for (int i = 0; i < DEFAULT_APPS.length - taken; i++) {
                result.add(DEFAULT_APPS[i]);
            }
        }

        return result;
    }


    private static class AppChoiceDbHelper extends SQLiteOpenHelper {

        public static final int DB_VERSION = 2;

        static final String APP_CHOICE_TABLE = "app_choice_cache";

        AppChoiceDbHelper(Context context) {

            // The database file takes the table's name, and DB_VERSION decides when onUpgrade or
            // onDowngrade run.
            super(context, APP_CHOICE_TABLE, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            final String createTableStatement = AppChoiceCache.createTableSql();
            db.execSQL(createTableStatement);
        }


        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int startVersion, int endVersion) {
            // Runs, in order, the statements SqlHelper builds from the column versions for this
            // version step.
            final List<String> upgradeStatements = AppChoiceColumn.buildColumnList(endVersion, startVersion, APP_CHOICE_TABLE);
            for (String statement : upgradeStatements) {
                db.execSQL(statement);
            }
        }

    }

}
