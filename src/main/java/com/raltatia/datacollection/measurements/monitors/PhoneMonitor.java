/*
 * Two calls with no arguments or results; any state lives in the implementation.
 */
package com.raltatia.datacollection.measurements.monitors;

/**
 * A phone-state monitor that a measurement group starts while it runs and stops afterwards.
 */
public interface PhoneMonitor {
    void start();

    void stop();
}
