/*
 * Lists the columns of a network-type table, each tagged with the version it was added in.
 * createTables and columnDefinitions pass the whole enum to SqlHelper, which builds the alter
 * statements between two versions or the column list for a given suffix mode.
 */
package com.raltatia.datacollection.measurements.tables;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.helpers.SqlHelper.SuffixMode;

import java.util.List;

/**
 * Columns of a network type table and the statements that create or update it.
 */
public class SignalSchema {

    public enum SignalColumn implements ColumnDefinition {
        TIME(4016, Long.class),
        NETWORK_TYPE(4016, String.class),
        /**
         * These three columns carry version 4036 while the others carry 4016. The version number
         * is what SqlHelper receives for each column when it builds statements for an upgrade.
         */
        NETWORK_TYPE_INT(4036, String.class),
        SS_STATE(4036, Integer.class),
        SS_ROAMING(4036, Integer.class),
        SAMPLES(4016, Long.class);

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

        SignalColumn(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
        }
    }

    public static List<String> createTables(int oldVersion, int latestVersion, String tableName, SuffixMode suffixMode) {
        return SqlHelper.buildAlterStatements(oldVersion, latestVersion, tableName, SignalColumn.values(), suffixMode);
    }

    public static String columnDefinitions(SuffixMode suffixMode) {
        return SqlHelper.buildColumnDefinitions(SignalColumn.values(), suffixMode);
    }
}
