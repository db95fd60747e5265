package com.raltatia.datacollection.measurements.contracts;

/**
 * Marker: the table keeps every field twice, with the START and the END suffix.
 */
public interface IntervalContract {
}
