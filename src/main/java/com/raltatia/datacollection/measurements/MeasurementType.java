/*
 * Maps each enum constant to a Measurement class and creates one instance per constant lazily
 * through reflection, so every caller that asks for a type gets the same object. The instance
 * lives in the enum constant, so it lasts for the whole process. KeySuffix gives the two column
 * suffixes used when a value is stored once at the start and once at the end.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.checks.BatteryLevelCheck;
import com.raltatia.datacollection.measurements.checks.CallStateCheck;
import com.raltatia.datacollection.measurements.checks.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.checks.DeviceStateCheck;
import com.raltatia.datacollection.measurements.checks.EmptyMeasurement;
import com.raltatia.datacollection.measurements.checks.HumidityMeasurement;
import com.raltatia.datacollection.measurements.checks.IntensiveDataTransferCheck;
import com.raltatia.datacollection.measurements.checks.LightMeasurement;
import com.raltatia.datacollection.measurements.checks.LocationMeasurement;
import com.raltatia.datacollection.measurements.checks.PowerStateCheck;
import com.raltatia.datacollection.measurements.checks.RecentLocationCheck;
import com.raltatia.datacollection.measurements.checks.ScreenStateCheck;
import com.raltatia.datacollection.measurements.checks.WifiConnectionCheck;
import com.raltatia.datacollection.measurements.checks.WifiStateCheck;
import com.raltatia.datacollection.measurements.contracts.Measurement;
import com.raltatia.datacollection.measurements.video.StoredVideoTest;

/**
 * Registry of the measurement types: each type names its measurement class and keeps one shared
 * instance of it, created on first use.
 */
public class MeasurementType {

    /**
     * Private, so the class only hosts the two enums.
     */
    private MeasurementType() {
    }

    /**
     * DAILY and CORE_X_REPORT have no measurement class: they name a report, not a measurement.
     */
    public enum Type {
        EMPTY(EmptyMeasurement.class),
        DAILY(null),
        SPEED(SpeedTestRunner.class),
        LOCATION(LocationMeasurement.class),
        LIGHT(LightMeasurement.class),
        HUMIDITY(HumidityMeasurement.class),
        DATA_USAGE(DataUsageMeasurement.class),
        CHECK_HAS_RECENT_LOCATION(RecentLocationCheck.class),
        CHECK_INTENSIVE_DATA_TRANSFER(IntensiveDataTransferCheck.class),
        CHECK_BATTERY_LEVEL(BatteryLevelCheck.class),
        SCREEN_ON_OFF(ScreenStateCheck.class),
        WIFI_ON_OFF(WifiStateCheck.class),
        WIFI_CONNECTED(WifiConnectionCheck.class),
        POWER_ON_OFF(PowerStateCheck.class),
        DEVICE_ON_OFF(DeviceStateCheck.class),
        CALL_IN_OUT(CallStateCheck.class),
        CORE_X_WIFISCAN(WifiMeasurement.class),
        CELL(CellMeasurement.class),
        SESSION(SessionMeasurement.class),
        VIDEO(StoredVideoTest.class),
        CORE_X_REPORT(null);

        /**
         * Null for DAILY and CORE_X_REPORT.
         */
        private final Class<? extends Measurement> measurementClass;
        /**
         * Mutable state held in an enum constant. It is shared across the process and guarded by
         * the synchronized getter.
         */
        private Measurement measurement;

        Type(Class<? extends Measurement> measurementClass) {
            this.measurementClass = measurementClass;
        }

        public Class<? extends Measurement> getMeasurementClass() {
            return measurementClass;
        }

        /**
         * The shared instance of the measurement class, or null when the type has none.
         */
        public synchronized Measurement getMeasurement() {
            // With a null class the field stays null and every call returns null. Otherwise the
            // instance is created once and then reused.
            if (measurement == null && measurementClass != null) {
                try {
                    // Class.newInstance needs an accessible no-argument constructor. Exceptions
                    // that the constructor itself throws pass through unwrapped.
                    measurement = measurementClass.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    // The failure becomes an unchecked exception, so callers need no try block. A
                    // later call tries again, since the field is still null.
                    throw new IllegalStateException("Cannot create " + measurementClass.getName(), e);
                }
            }
            return measurement;
        }
    }

    /**
     * Suffix of the two columns an interval (session) table keeps for each field.
     */
    public enum KeySuffix {
        /**
         * For example, the SESSION column becomes SESSION_START in SessionMeasurement's row.
         */
        START("_START"),
        /**
         * For example, the SESSION column becomes SESSION_END in SessionMeasurement's row.
         */
        END("_END");

        private final String suffix;

        KeySuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }
}
