/*
 * Exposes a group of measurements as a Set of PhoneMonitor objects.
 */
package com.raltatia.datacollection.measurements.contracts;

import com.raltatia.datacollection.measurements.monitors.PhoneMonitor;

import java.util.Set;

public interface MeasurementGroup
{
    Set<PhoneMonitor> getMeasurements();
}
