/*
 * Asks ConnectivityManager once, in the constructor, for the active network and keeps its type and
 * roaming flag. Only the type is written, as the NETWORK_CONNECTION_TYPE column; roaming is
 * reachable only through getRoaming.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;

/**
 * The connection the device uses for data: its ConnectivityManager type (TYPE_WIFI 1, TYPE_MOBILE
 * 0, ...; -1 when there is none) and whether it is roaming.
 */
public class ServiceStateProvider implements MeasurementComponent {

    /**
     * Stays -1 when there is no connectivity service, no active network, or the network is not
     * connected.
     */
    private int connectionType = -1;
    private Boolean roaming;

    public ServiceStateProvider(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like having no active network.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as none, so both fields keep their
        // defaults.
        if (networkInfo != null && networkInfo.isConnected()) {
            connectionType = networkInfo.getType();
            roaming = networkInfo.isRoaming();
        }
    }

    /**
     * The connection type.
     */
    public int getValue() {
        return connectionType;
    }

    /**
     * Null when there is no connection.
     */
    public Boolean getRoaming() {
        return roaming;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Example: on Wi-Fi this writes 1, and with no connection it writes -1.
        return SqlHelper.putValue(values, ServiceStateField.NETWORK_CONNECTION_TYPE.getColumnName(), connectionType);
    }

    public enum ServiceStateField implements ColumnDefinition {
        NETWORK_CONNECTION_TYPE(Integer.class, 3000000);

        final Class type;
        final int version;

        ServiceStateField(Class type, int version) {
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
