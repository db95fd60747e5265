/*
 * Builds SQLite schema text and runs maintenance statements for tables described by
 * ColumnDefinition arrays. Definitions become a column list or version-filtered ALTER TABLE
 * statements, optionally doubled into START and END columns. trimTable counts rows through a
 * DatabaseProvider, deletes the oldest and vacuums. executeSql logs failures instead of throwing
 * them.
 */
package com.raltatia.datacollection.helpers;

import static com.raltatia.datacollection.helpers.Logger.logDebug;
import static com.raltatia.datacollection.helpers.Logger.logError;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.measurements.MeasurementType.KeySuffix;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class SqlHelper {

    private static final String TAG = SqlHelper.class.getSimpleName();

    /**
     * String maps to TEXT; Integer, Time and Long map to INTEGER; Double and Float map to REAL;
     * and Boolean maps to NUMERIC. Any other class, including primitive int.class, maps to TEXT.
     */
    public static String toSqlType(Class type) {
        return type.equals(String.class) ? SqlType.TEXT.name() :
                type.equals(Integer.class) ? SqlType.INTEGER.name() :
                        type.equals(Time.class) ? SqlType.INTEGER.name() :
                                type.equals(Long.class) ? SqlType.INTEGER.name() :
                                        type.equals(Double.class) ? SqlType.REAL.name() :
                                                type.equals(Float.class) ? SqlType.REAL.name() :
                                                        type.equals(Boolean.class) ? SqlType.NUMERIC.name() : SqlType.TEXT.name();
    }

    /**
     * Example: an Integer column "rsrp" with ADD_SESSION_SUFFIXES yields two entries, the name
     * plus the START suffix and the name plus the END suffix, each typed INTEGER. Without suffixes
     * it yields "rsrp INTEGER". Entries are joined by commas.
     */
    public static String buildColumnDefinitions(ColumnDefinition[] columnDefinitions, SuffixMode suffixMode) {
        StringBuilder stringBuilder = new StringBuilder();
        for (ColumnDefinition definition : columnDefinitions) {
            if (suffixMode == SuffixMode.ADD_SESSION_SUFFIXES) {
                stringBuilder.append(definition.getColumnName())
                        .append(KeySuffix.START.getSuffix()).append(" ")
                        .append(toSqlType(definition.getValueType())).append(",");
                stringBuilder.append(definition.getColumnName())
                        .append(KeySuffix.END.getSuffix()).append(" ")
                        .append(toSqlType(definition.getValueType())).append(",");
            } else {
                stringBuilder.append(definition.getColumnName()).append(" ")
                        .append(toSqlType(definition.getValueType())).append(",");
            }
        }
        // The array must not be empty: with no entries, deleting at index -1 throws
        // StringIndexOutOfBoundsException.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1); //delete the last comma
        return stringBuilder.toString();
    }

    /**
     * Only columns added after oldVersion and up to newVersion qualify. Example: going from 3 to 5
     * adds columns from versions 4 and 5 and skips the rest, in array order.
     */
    public static List<String> buildAlterStatements(int newVersion, int oldVersion, String tableName, ColumnDefinition[] columnDefinitions, SuffixMode suffixMode) {
        List<String> alterStatements = new ArrayList<String>();
        for (ColumnDefinition columnDefinition : columnDefinitions) {
            if (columnDefinition.getAddedInVersion() <= oldVersion) {
                continue;
            }
            if (columnDefinition.getAddedInVersion() > newVersion) {
                continue;
            }
            // Each suffixed column needs two statements, because SQLite adds one column per ALTER
            // statement.
            if (suffixMode == SuffixMode.ADD_SESSION_SUFFIXES) {
                alterStatements.add("alter table " + tableName + " add column " + columnDefinition.getColumnName() + KeySuffix.START.getSuffix() + " " + toSqlType(columnDefinition.getValueType()));
                alterStatements.add("alter table " + tableName + " add column " + columnDefinition.getColumnName() + KeySuffix.END.getSuffix() + " " + toSqlType(columnDefinition.getValueType()));
            } else {
                alterStatements.add("alter table " + tableName + " add column " + columnDefinition.getColumnName() + " " + toSqlType(columnDefinition.getValueType()));
            }
        }
        return alterStatements;
    }

    public static ContentValues putValue(ContentValues cv, String key, Object value) {
        if (value == null) {
            // Null is stored as an empty text value rather than SQL NULL, and any object of an
            // unlisted type is stored as its toString text.
            cv.put(key, "");
        } else if (value instanceof Double) {
            cv.put(key, (Double) value);
        } else if (value instanceof String) {
            cv.put(key, (String) value);
        } else if (value instanceof Float) {
            cv.put(key, (Float) value);
        } else if (value instanceof Boolean) {
            cv.put(key, (Boolean) value);
        } else if (value instanceof Integer) {
            cv.put(key, (Integer) value);
        } else if (value instanceof Long) {
            cv.put(key, (Long) value);
        } else {
            cv.put(key, value + "");
        }
        return cv;
    }

    public static void trimTable(DatabaseProvider databaseProvider, String tableName, long size) {
        if (databaseProvider == null) {
            return;
        }
        String query = "select count(*) from " + tableName;
        long count = 0;
        // If the count query fails, count stays 0 and nothing is deleted.
        try {
            SQLiteStatement statement = databaseProvider.getDatabase().compileStatement(query);
            count = statement.simpleQueryForLong();
        } catch (Exception e) {
            logError(TAG, e, "Could not  get count");
        }
        if (count > size) {
            // Keeps about size/2 rows with the highest _id values; the division runs before the
            // subtraction. Example: size 50000 and count 60000 give offset 35000, so rows below
            // the 35001st smallest _id go, leaving 25000.
            String delete = "delete from " + tableName + " where _id < (select _id from " + tableName + " order by _id asc limit " + (count - size / 2) + ", 1)";
            executeSql(databaseProvider.getDatabase(), delete);
            // VACUUM after a delete rewrites the whole database file to release the freed pages.
            vacuumTable(databaseProvider, tableName);
        }
    }

    public static void vacuumTable(DatabaseProvider databaseProvider, String tableName) {
        executeVacuum(databaseProvider.getDatabase(), tableName);
    }

    /**
     * VACUUM rebuilds the whole database file; it takes a schema name, not a table name.
     */
    public static void executeVacuum(SQLiteDatabase db, String table) {
        executeSql(db, "vacuum");
    }

    public static void executeSql(SQLiteDatabase db, String sql) {
        try {
            // The statement is logged only after execSQL succeeds, so a failure is logged once as
            // an error and not rethrown.
            db.execSQL(sql);
            logDebug(TAG, sql);
        } catch (Exception e) {
            logError(TAG, e, "Error when executing SQL statement : [" + sql + "]");
        }
    }

    public static void trimTableToLimit(DatabaseProvider databaseProvider, String tableName) {
        // Once the table holds more than 50000 rows, it is trimmed down to about 25000.
        trimTable(databaseProvider, tableName, 50000);
    }

    public enum SuffixMode {
        ADD_SESSION_SUFFIXES, NO_SESSION_SUFFIXES
    }

    private enum SqlType {
        TEXT, INTEGER, REAL, NUMERIC
    }
}
