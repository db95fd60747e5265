/*
 * Works in two steps. attach picks the phone managers, starts the signal and service monitors and
 * attaches the location measurement. getRecord then stores one CellInfo per manager and calls
 * finish, which stops the monitors and tells the listeners. cellStates is refilled on each run and
 * exposes the latest snapshots.
 */
package com.raltatia.datacollection.measurements;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.SubscriptionHelper;
import com.raltatia.datacollection.measurements.checks.LocationMeasurement;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.MeasurementGroup;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.measurements.contracts.TelephonyMeasurement;
import com.raltatia.datacollection.measurements.monitors.PhoneMonitor;
import com.raltatia.datacollection.measurements.monitors.ServiceStateMonitor;
import com.raltatia.datacollection.measurements.monitors.SignalStrengthMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches the signal strength and service state of each phone manager from attach on, and when the
 * record is taken keeps a CellInfo snapshot per manager, one stored row each. It takes its location
 * through a LocationMeasurement, as the location routine does, so the snapshots carry that fix.
 */
public class CellMeasurement extends StoredMeasurement implements TelephonyMeasurement, MeasurementGroup, ProgressMeasurement {

    /**
     * Replaced on each attach and empty before the first one, in which case getRecord stores
     * nothing and returns null.
     */
    private List<TelephonyManager> telephonyManagers = new ArrayList<TelephonyManager>();
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order of telephonyManagers.
     */
    private final Map<TelephonyManager, MeasurementResult> cellStates = new LinkedHashMap<TelephonyManager, MeasurementResult>();
    /**
     * One LocationMeasurement per CellMeasurement, attached with the same context as the cell run.
     */
    private final LocationMeasurement location = new LocationMeasurement();

    @Override
    public void attach(MeasurementContext context) {
        attachTelephony(context, null);
    }

    /**
     * Without a list, the managers of every SIM are watched.
     */
    @Override
    public void attachTelephony(MeasurementContext context, List<TelephonyManager> managers) {
        telephonyManagers = managers != null ? managers : SubscriptionHelper.getPhoneManagers();
        // Drops the snapshots of the previous run, so getCellStates never mixes two runs.
        cellStates.clear();
        // getMeasurements builds a new set on each call, holding the objects the monitors'
        // getInstance returns. The start here is paired with the stop in onMeasurementFinished.
        for (PhoneMonitor monitor : getMeasurements()) {
            monitor.start();
        }
        location.attach(context);
    }

    @Override
    public Set<PhoneMonitor> getMeasurements() {
        return new HashSet<PhoneMonitor>(Arrays.asList(SignalStrengthMonitor.getInstance(), ServiceStateMonitor.getInstance()));
    }

    @Override
    public Map<TelephonyManager, MeasurementResult> getCellStates() {
        return cellStates;
    }

    /**
     * Takes and stores the snapshot of each manager and ends the measurement.
     * @return the snapshot of the first manager, or null when there is none
     */
    @Override
    public MeasurementResult getRecord() {
        MeasurementResult first = null;
        // Runs before the loop so the snapshots built below can carry the fix it takes. Its return
        // value is not used.
        location.getRecord();
        for (TelephonyManager manager : telephonyManagers) {
            // AppContext.context must be set by this point.
            CellInfo cellInfo = new CellInfo(manager, AppContext.context);
            cellStates.put(manager, cellInfo);
            // One stored row per manager. For example, two SIMs give two rows, and the first SIM's
            // snapshot is returned.
            store(cellInfo);
            if (first == null) {
                first = cellInfo;
            }
        }
        // Stops the monitors through onMeasurementFinished and tells the listeners. It runs even
        // when no manager was found.
        finish();
        return first;
    }

    /**
     * The monitors stop however the measurement ends, by its record or by the routine's stop event.
     */
    @Override
    public void onMeasurementFinished() {
        // The monitors stop before super tells the listeners, so a listener finds them already
        // stopped.
        for (PhoneMonitor monitor : getMeasurements()) {
            monitor.stop();
        }
        super.onMeasurementFinished();
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.CELL;
    }

    /**
     * The time the monitors get to report before the snapshot.
     */
    @Override
    public int getUpdateInterval() {
        return 1000;
    }
}
