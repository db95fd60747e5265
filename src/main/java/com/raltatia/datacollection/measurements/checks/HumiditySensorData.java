/*
 * Holds the latest relative humidity value and its accuracy in one process-wide instance, filled
 * through setValue and setAccuracy. toContentValues writes bare column names, while writeValues
 * adds the given key suffix; both read through getFieldValue. The static helpers give the table
 * schema for every HumidityField, so a new constant becomes a column in the definitions, the alter
 * statements and the written values alike.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ValuesWriter;
import com.raltatia.datacollection.schedules.EventScheduler;

import java.util.List;

public class HumiditySensorData implements ScheduleSource, MeasurementResult, ValuesWriter {
    /**
     * Created on the first getInstance call; HumidityMeasurement hands out this same object as its
     * schedule source.
     */
    private static HumiditySensorData instance;
    /**
     * Both start at 0, so a row written before any reading arrives holds 0 rather than null.
     */
    private float humidity;
    private float humidityAccuracy;

    @Override
    public void setValue(float humidity) {
        this.humidity = humidity;
    }

    @Override
    public void setAccuracy(float humidityAccuracy) {
        this.humidityAccuracy = humidityAccuracy;
    }

    /**
     * Writes one column per HumidityField, named by the bare enum name. For example, HUMIDITY
     * holds the value last passed to setValue.
     */
    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        for (HumidityField field : HumidityField.values()) {
            SqlHelper.putValue(contentValues, field.getColumnName(), getFieldValue(field));
        }

        return contentValues;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }

    public static String columnDefinitions(SqlHelper.SuffixMode suffixMode) {
        return SqlHelper.buildColumnDefinitions(HumidityField.values(), suffixMode);
    }

    /**
     * Passes newVersion, oldVersion and tableName through unchanged, together with every
     * HumidityField, to build the alter statements.
     */
    public static List<String> createTables(int newVersion, int oldVersion, String tableName, SqlHelper.SuffixMode suffixMode) {
        return SqlHelper.buildAlterStatements(newVersion, oldVersion, tableName, HumidityField.values(), suffixMode);
    }

    /**
     * Accepts only HumidityField; any other ColumnDefinition fails the cast with
     * ClassCastException. Both columns receive a boxed Float.
     */
    private Object getFieldValue(ColumnDefinition columnDefinition) {
        Object ret = null;
        switch ((HumidityField) columnDefinition) {
            case HUMIDITY:
                ret = humidity;
                break;
            case HUMIDITY_ACC:
                ret = humidityAccuracy;
                break;
        }
        return ret;
    }

    @Override
    public ContentValues writeValues(ContentValues contentValues, MeasurementType.KeySuffix suffixMode) {
        for (HumidityField field : HumidityField.values()) {
            // With a suffix such as "_X", the columns become HUMIDITY_X and HUMIDITY_ACC_X.
            SqlHelper.putValue(contentValues, field.getColumnName() + suffixMode.getSuffix(),
                    getFieldValue(field));
        }

        return contentValues;
    }

    public static HumiditySensorData getInstance() {
        if (instance == null) {
            instance = new HumiditySensorData();
        }
        return instance;
    }

    public enum HumidityField implements ColumnDefinition {
        HUMIDITY(3000000, Float.class),
        HUMIDITY_ACC(3000000, Integer.class);

        /**
         * period holds the configuration version the column was added in, and getAddedInVersion
         * returns it.
         */
        int period;
        Class type;

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return type;
        }

        HumidityField(int period, Class type) {
            this.type = type;
            this.period = period;
        }

        @Override
        public int getAddedInVersion() {
            return period;
        }
    }
}
