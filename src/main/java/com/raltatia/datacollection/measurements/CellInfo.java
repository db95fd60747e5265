/*
 * Builds a fixed list of providers when constructed. On toContentValues each provider writes its
 * own columns into one ContentValues, in list order. COLUMNS lists the same groups in the same
 * order for the table definition, so a new provider has to be added in both places. The location
 * part is the copy saved in preferences, or an empty LocationHelper when none is saved.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.measurements.checks.CellIdentityProvider;
import com.raltatia.datacollection.measurements.checks.GsmSignalProvider;
import com.raltatia.datacollection.measurements.checks.LocationHelper;
import com.raltatia.datacollection.measurements.checks.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.checks.ServiceStateProvider;
import com.raltatia.datacollection.measurements.checks.SignalStateProvider;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;
import com.raltatia.datacollection.schedules.EventScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of one phone manager's cell: time, mobile network and serving cell, signal strength
 * and service state as the monitors last recorded them, the data connection, the Wi-Fi connection
 * and the last stored location, each kept by its provider.
 */
public class CellInfo implements MeasurementResult {

    /**
     * The columns of the record, one group per provider.
     */
    public static final ColumnDefinition[][] COLUMNS = {
            PhoneStateProvider.PhoneStateField.values(),
            NetworkInfoProvider.RoamingField.values(),
            GsmSignalProvider.GsmSignalKey.values(),
            SignalStateProvider.SignalStateKey.values(),
            ServiceStateProvider.ServiceStateField.values(),
            CellIdentityProvider.MeasurementKey.values(),
            LocationHelper.LocationField.values()};

    /**
     * Order only matters where two parts write the same key. getMeasurement returns the first
     * instance of a class found here.
     */
    private final List<MeasurementComponent> components = new ArrayList<MeasurementComponent>();

    /**
     * The context goes to the providers that need it. Callers pass AppContext.context, which must
     * already be set.
     */
    public CellInfo(TelephonyManager telephonyManager, Context context) {
        components.add(new PhoneStateProvider());
        components.add(new NetworkInfoProvider(telephonyManager));
        components.add(new GsmSignalProvider(telephonyManager));
        components.add(new SignalStateProvider(telephonyManager));
        components.add(new ServiceStateProvider(context));
        components.add(new CellIdentityProvider(context));
        // A null result means no fix is saved. An empty LocationHelper then takes its place, so
        // the list always has seven parts.
        LocationHelper location = LocationHelper.readFromPreferences();
        components.add(location == null ? new LocationHelper() : location);
    }

    /**
     * The part of the given provider class, or null when the snapshot has none.
     */
    public MeasurementComponent getMeasurement(Class type) {
        for (MeasurementComponent component : components) {
            // isInstance also matches subclasses, so asking for a base type returns the first part
            // derived from it. For example, getMeasurement(LocationHelper.class) returns the
            // seventh part.
            if (type.isInstance(component)) {
                return component;
            }
        }
        return null;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        for (MeasurementComponent component : components) {
            // Each part adds to the caller's ContentValues, and the same object is returned so
            // calls can chain.
            component.toContentValues(values);
        }
        return values;
    }

    @Override
    public EventScheduler.Event getEvent() {
        // Always EMPTY, whatever the snapshot holds.
        return EventScheduler.Event.EMPTY;
    }
}
