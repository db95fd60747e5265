/*
 * Holds only an enum naming the pressure accuracy column and carries no values itself.
 */
package com.raltatia.datacollection.measurements.checks;

/**
 * The pressure accuracy column, which CursorReportWriter sends as a whole number, as it does
 * HumiditySensorData's.
 */
public class PressureSensorData {

    public enum PressureField {
        PRESSURE_ACC
    }
}
