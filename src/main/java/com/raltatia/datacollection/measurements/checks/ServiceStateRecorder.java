/*
 * Shares the latest service state per phone manager between the monitor, which writes it through
 * record, and the providers, which read it through getServiceState; entries are replaced, never
 * removed, and one static map serves the whole process.
 */
package com.raltatia.datacollection.measurements.checks;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest ServiceState that ServiceStateMonitor reported for each phone manager, for the
 * service-state providers to read.
 */
public class ServiceStateRecorder {

    /**
     * ConcurrentHashMap rejects null keys and values, which is why both methods check for null
     * before touching it.
     */
    private static final Map<TelephonyManager, ServiceState> serviceStates = new ConcurrentHashMap<>();

    public static void record(ServiceState serviceState, TelephonyManager manager) {
        if (serviceState != null && manager != null) {
            serviceStates.put(manager, serviceState);
        }
    }

    /**
     * Null until the monitor has reported for this manager.
     */
    public static ServiceState getServiceState(TelephonyManager manager) {
        return manager == null ? null : serviceStates.get(manager);
    }
}
