package com.raltatia.datacollection.measurements.contracts;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementContext;

import java.util.List;
import java.util.Map;

/**
 * Measurement that keeps one MeasurementResult state for each TelephonyManager, keyed by that manager.
 */
public interface TelephonyMeasurement extends Measurement
{
    Map<TelephonyManager, MeasurementResult> getCellStates();
    void attachTelephony(MeasurementContext context, List<TelephonyManager> telephonyManagers);
}
