/*
 * Only names the TEMPERATURE_ACC column through a one-constant enum; the class holds nothing else.
 */
package com.raltatia.datacollection.measurements.checks;

/**
 * The temperature accuracy column, which CursorReportWriter sends as a whole number, as it does
 * HumiditySensorData's.
 */
public class TemperatureSensorData {

    public enum TemperatureField {
        TEMPERATURE_ACC
    }
}
