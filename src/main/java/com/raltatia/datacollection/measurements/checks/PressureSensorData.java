package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.helpers.ColumnDefinition;

/**
 * The pressure columns, beside those of HumiditySensorData.
 */
public class PressureSensorData {

    public enum PressureField implements ColumnDefinition {
        PRESSURE(3000000, Float.class),
        PRESSURE_ACC(3000000, Integer.class);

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

        PressureField(int period, Class type) {
            this.type = type;
            this.period = period;
        }

        @Override
        public int getAddedInVersion() {
            return period;
        }
    }
}
