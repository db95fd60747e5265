/*
 * Each call pairs the stats with the test state at that moment, so one callback can follow a whole
 * run.
 */
package com.raltatia.datacollection.measurements.results;

/**
 * Receives the stats of a running speed test each time its state or progress changes.
 */
public interface ResultCallback {

    void onResult(SpeedTestStats stats, SpeedTestRunner.TestState state);
}
