package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.helpers.ColumnDefinition;

/**
 * The temperature columns, beside those of HumiditySensorData.
 */
public class TemperatureSensorData {

    public enum TemperatureField implements ColumnDefinition {
        TEMPERATURE(3000000, Float.class),
        TEMPERATURE_ACC(3000000, Integer.class);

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

        TemperatureField(int period, Class type) {
            this.type = type;
            this.period = period;
        }

        @Override
        public int getAddedInVersion() {
            return period;
        }
    }
}
