/*
 * Assembles a speed-test row from six providers built at construction plus the SpeedTestStats
 * passed in, writing them in that order with the stats last. The static columns method lists the
 * same groups for the table. columnDefinitions and alterStatements hand those groups to SqlHelper
 * with a suffix mode. The constructor is package-private, so records are only made inside this
 * package.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.checks.CellIdentityProvider;
import com.raltatia.datacollection.measurements.checks.LocationHelper;
import com.raltatia.datacollection.measurements.checks.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.checks.PublicIpProvider;
import com.raltatia.datacollection.measurements.checks.ServiceStateProvider;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;
import com.raltatia.datacollection.measurements.results.SpeedTestStats;
import com.raltatia.datacollection.schedules.EventScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One speed test as it is stored (the app's speed table): when it started, the last known
 * location, the connection it ran on (type, mobile network, public address, Wi-Fi) and the test's
 * own figures, which SpeedTestStats keeps filling while the test runs.
 */
public class SpeedTestRecord implements MeasurementResult {

    /**
     * Filled in the constructor. Order only matters where two providers write the same key.
     */
    private final List<MeasurementComponent> components = new ArrayList<MeasurementComponent>();
    /**
     * Held by reference and read only in toContentValues, so figures the test adds after
     * construction still reach the row.
     */
    private final SpeedTestStats stats;

    SpeedTestRecord(SpeedTestStats stats) {
        this.stats = stats;
        // Read before the providers are built. Null when no fix is saved, in which case an empty
        // LocationHelper stands in.
        LocationHelper location = LocationHelper.readFromPreferences();
        components.add(new PhoneStateProvider());
        components.add(location == null ? new LocationHelper() : location);
        // AppContext.context must be set, or this line and the next throw a NullPointerException.
        components.add(new ServiceStateProvider(AppContext.context));
        components.add(new NetworkInfoProvider((TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE)));
        components.add(new PublicIpProvider());
        components.add(new CellIdentityProvider(AppContext.context));
    }

    /**
     * Follows the component order, with the stats' SpeedParam group last. A new provider must have
     * its group added here too, so the table gets its columns.
     */
    public static ColumnDefinition[] columns() {
        List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
        columns.addAll(Arrays.asList(PhoneStateProvider.PhoneStateField.values()));
        columns.addAll(Arrays.asList(LocationHelper.LocationField.values()));
        columns.addAll(Arrays.asList(ServiceStateProvider.ServiceStateField.values()));
        columns.addAll(Arrays.asList(NetworkInfoProvider.RoamingField.values()));
        columns.addAll(Arrays.asList(PublicIpProvider.PublicIpField.values()));
        columns.addAll(Arrays.asList(CellIdentityProvider.MeasurementKey.values()));
        columns.addAll(Arrays.asList(SpeedTestStats.SpeedParam.values()));
        // Builds a new array on every call.
        return columns.toArray(new ColumnDefinition[columns.size()]);
    }

    public static String columnDefinitions(SqlHelper.SuffixMode suffixMode) {
        // The same list drives both the create text and the upgrade statements below, so the two
        // stay consistent.
        return SqlHelper.buildColumnDefinitions(columns(), suffixMode);
    }

    public static List<String> alterStatements(int newVersion, int oldVersion, String tableName, SqlHelper.SuffixMode suffixMode) {
        // newVersion comes before oldVersion, both here and in the SqlHelper call.
        return SqlHelper.buildAlterStatements(newVersion, oldVersion, tableName, columns(), suffixMode);
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        for (MeasurementComponent component : components) {
            component.toContentValues(values);
        }
        // The stats write last, and the ContentValues they return is the method's result.
        return stats.toContentValues(values);
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }
}
