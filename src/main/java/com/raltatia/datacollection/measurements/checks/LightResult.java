/*
 * Holds the latest light reading and its accuracy in one shared instance. Sensor measurements fill
 * it through setValue and setAccuracy. It writes the values as the LIGHT and LIGHT_ACC columns,
 * with a key suffix appended in writeValues, and builds its table SQL through SqlHelper from the
 * same column enum.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.MeasurementType.KeySuffix;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ValuesWriter;
import com.raltatia.datacollection.schedules.EventScheduler;

import java.util.List;

public class LightResult implements ScheduleSource, MeasurementResult, ValuesWriter {

    private float light;
    private float lightAcc;

    public enum LightColumn implements ColumnDefinition {
        /**
         * The first number is the version in which the column was added. getAddedInVersion returns
         * it to SqlHelper when it builds statements.
         */
        LIGHT(3000000, Float.class),
        LIGHT_ACC(3000000, Integer.class);

        int minVersion;
        Class valueType;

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

        LightColumn(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
        }
    }

    @Override
    public void setValue(float light) {
        this.light = light;
    }

    @Override
    public void setAccuracy(float lightAcc) {
        this.lightAcc = lightAcc;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        for (ColumnDefinition column : LightColumn.values()) {
            // Each enum column's name is used as the key, and valueFor supplies the matching
            // field.
            SqlHelper.putValue(values, column.getColumnName(), valueFor(column));
        }

        return values;
    }

    @Override
    public ContentValues writeValues(ContentValues values, KeySuffix suffix) {
        for (ColumnDefinition column : LightColumn.values()) {
            // The key is the column name followed by the suffix's text, so the same readings can
            // sit under several suffixed keys in one ContentValues.
            SqlHelper.putValue(values, column.getColumnName() + suffix.getSuffix(), valueFor(column));
        }

        return values;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }

    public static List<String> createTables(int oldVersion, int newVersion, String tableName, SqlHelper.SuffixMode suffixMode) {
        return SqlHelper.buildAlterStatements(oldVersion, newVersion, tableName, LightColumn.values(), suffixMode);
    }

    public static String columnDefinitions(SqlHelper.SuffixMode suffixMode) {
        return SqlHelper.buildColumnDefinitions(LightColumn.values(), suffixMode);
    }

    /**
     * The switch covers both constants, so the trailing null is reached only if a column is added
     * to the enum without a case here.
     */
    private Object valueFor(ColumnDefinition column) {
        switch ((LightColumn) column) {
            case LIGHT:
                return light;
            case LIGHT_ACC:
                return lightAcc;
        }
        return null;
    }

    private static LightResult instance;

    /**
     * Created on first use and reused after that, so values stay in place between measurements
     * until they are set again.
     */
    public static LightResult getInstance() {
        if (instance == null) {
            instance = new LightResult();
        }
        return instance;
    }
}
