/*
 * Builds a NetworkInfoProvider from the app-wide telephony service when attach is called and
 * exposes it as the record; getRecord returns null until attach has run.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;

/**
 * Reads the mobile network of the default phone manager, roaming included.
 */
public class RoamingTask {

    private NetworkInfoProvider networkInfo;

    public void attach(MeasurementContext context) {
        // Each call replaces the previous snapshot with a fresh one read from AppContext.context.
        networkInfo = new NetworkInfoProvider((TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    public MeasurementResult getRecord() {
        return networkInfo;
    }
}
