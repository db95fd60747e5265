/*
 * Lists the columns of a data measurement table, all tagged 3012000. createTables picks between
 * SqlHelper's versioned alter statements and one plain CREATE TABLE, depending on the target
 * version.
 */
package com.raltatia.datacollection.measurements.tables;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.helpers.SqlHelper.SuffixMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Columns of a measurement table and the statements that create it.
 */
public class TableSchema {

    public enum DataColumn implements ColumnDefinition {
        TIME(3012000, Long.class),
        NETWORK_CONNECTION_TYPE(3012000, String.class),
        DIRECTION(3012000, String.class),
        MIN(3012000, Long.class),
        MAX(3012000, Long.class),
        TOTAL(3012000, Long.class);

        final int minVersion;
        final Class valueType;

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return valueType;
        }

        @Override
        public int getAddedInVersion() {
            return minVersion;
        }

        DataColumn(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
        }
    }

    public static List<String> createTables(int oldVersion, int latestVersion, String tableName, SuffixMode suffixMode) {
        // Versioned statements are built only when the target version is at least 3012000, the
        // version every column here carries.
        if((latestVersion >= 3012000)){
            return SqlHelper.buildAlterStatements(oldVersion, latestVersion, tableName, DataColumn.values(), suffixMode);
        } else {
            // Below that version, oldVersion and the given suffixMode are ignored and the columns
            // are always built without session suffixes. For table T the single statement is
            // "CREATE TABLE T (_id INTEGER PRIMARY KEY AUTOINCREMENT," followed by the columns and
            // " )".
            String columns = columnDefinitions(SuffixMode.NO_SESSION_SUFFIXES);
            String statement = "CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + columns + " )";

            List<String> sqls = new ArrayList<>();
            sqls.add(statement);

            return sqls;
        }
    }

    public static String columnDefinitions(SuffixMode suffixMode) {
        return SqlHelper.buildColumnDefinitions(DataColumn.values(), suffixMode);
    }
}
