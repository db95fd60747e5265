/*
 * Turns the recorded service state of one phone manager into the SS_STATE column. The constructor
 * takes a snapshot from ServiceStateRecorder, and getValue and toContentValues both hand out that
 * snapshot, so a later report needs a new provider.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;

/**
 * The service state (ServiceState.STATE_*) that ServiceStateMonitor last recorded for a phone
 * manager; null before the first report.
 */
public class SignalStateProvider implements MeasurementComponent {

    /**
     * Boxed so that "no report yet" stays null instead of becoming a state number.
     */
    private final Integer state;

    public SignalStateProvider(TelephonyManager telephonyManager) {
        ServiceState serviceState = ServiceStateRecorder.getServiceState(telephonyManager);
        state = serviceState == null ? null : serviceState.getState();
    }

    /**
     * SS_STATE is the only key, so the key is never looked at.
     */
    public Object getValue(SignalStateKey key) {
        return state;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        return SqlHelper.putValue(values, SignalStateKey.SS_STATE.getColumnName(), state);
    }

    public enum SignalStateKey implements ColumnDefinition {
        /**
         * The column is named SS_STATE and holds an Integer; the number is what getAddedInVersion
         * reports.
         */
        SS_STATE(Integer.class, 3000000);

        final Class type;
        final int version;

        SignalStateKey(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return type;
        }

        @Override
        public int getAddedInVersion() {
            return version;
        }
    }
}
