/*
 * Shares the latest signal strength per phone manager. record replaces a manager's entry, reset
 * drops it, and getSignalStrength reads it, so after a reset readers see null until the next
 * record.
 */
package com.raltatia.datacollection.measurements.checks;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest SignalStrength that SignalStrengthMonitor reported for each phone manager, for
 * the signal providers to read.
 */
public class SignalStrengthRecorder {

    /**
     * ConcurrentHashMap throws on null keys or values, so each method checks the manager, and
     * record also checks the strength, before touching the map.
     */
    private static final Map<TelephonyManager, SignalStrength> signalStrengths = new ConcurrentHashMap<>();

    public static void record(SignalStrength signalStrength, TelephonyManager manager) {
        if (signalStrength != null && manager != null) {
            signalStrengths.put(manager, signalStrength);
        }
    }

    public static void reset(TelephonyManager manager) {
        if (manager != null) {
            signalStrengths.remove(manager);
        }
    }

    /**
     * Null until the monitor has reported for this manager, and again after reset.
     */
    public static SignalStrength getSignalStrength(TelephonyManager manager) {
        return manager == null ? null : signalStrengths.get(manager);
    }
}
