/*
 * Holds one stored speed test as plain values. The cursor constructor fills them by looking up
 * each column by the name given in the measurement library's column definitions. It picks the
 * upload-speed column by monitor type, turns the packed Wi-Fi address into dotted text, and keeps
 * the smallest positive median among five HTTP latency slots. The getters expose these values and
 * derive a display name and kbps figures. setUserName also writes the new name back to the stored
 * row.
 */
package meteor.test.and.grade.internet.connection.speed.performance;

import android.database.Cursor;
import android.net.ConnectivityManager;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.measurements.checks.LocationHelper;
import com.raltatia.datacollection.measurements.checks.PublicIpProvider;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.checks.ServiceStateProvider;
import com.raltatia.datacollection.measurements.checks.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.checks.CellIdentityProvider;
import com.raltatia.datacollection.measurements.results.SpeedTestStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase.SpeedColumn;

public class SpeedTestResult {
    private int rowId;
    private String networkName;
    private String userName;
    private long timestamp;
    private double latitude;
    private double longitude;
    private int connectionType;
    /**
     * Set to -1 when no latency slot holds a positive value.
     */
    private long medianLatency;
    private long downloadSpeed;
    private long uploadSpeed;
    private long downloadSize;
    private long uploadSize;
    private String wifiIp;
    private String publicIp;
    private String appPerformance;

    private String networkNameSim;
    private int networkTypeInt;
    private String wifiSsid;
    private String networkType;

    /**
     * Leaves every field at its Java default, with null strings and zero numbers.
     */
    public SpeedTestResult(){ }

    public SpeedTestResult(Cursor cursor) {
        // The row id is read by position, so the query must put it in the first column.
        this.rowId = cursor.getInt(0);
        this.userName = readString(cursor, SpeedDatabase.SpeedColumn.KEY_USER_CHOSEN_NAME);
        this.timestamp = readLong(cursor, PhoneStateProvider.PhoneStateField.TIME);
        this.latitude = readDouble(cursor, LocationHelper.LocationField.LATITUDE);
        this.longitude = readDouble(cursor, LocationHelper.LocationField.LONGITUDE);
        this.connectionType = readInt(cursor, ServiceStateProvider.ServiceStateField.NETWORK_CONNECTION_TYPE);

        this.networkType = readString(cursor, NetworkInfoProvider.RoamingField.NETWORK_TYPE);
        this.networkTypeInt = readInt(cursor, NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT);
        this.networkName = readString(cursor, NetworkInfoProvider.RoamingField.NETWORK_NAME);
        this.networkNameSim = readString(cursor, NetworkInfoProvider.RoamingField.NETWORK_NAME_SIM);


        this.downloadSpeed = readLong(cursor, SpeedTestStats.SpeedParam.SP_DL_SPEED_TRIMMED);
        int ulMonitorType = readInt(cursor, SpeedTestStats.SpeedParam.SP_UL_MONITOR_TYPE);
        // A monitor type of 1 reads the plain trimmed upload speed; any other value reads the
        // buffer-based trimmed speed.
        if (ulMonitorType == 1) {
            this.uploadSpeed = readLong(cursor, SpeedTestStats.SpeedParam.SP_UL_SPEED_TRIMMED);
        } else {
            this.uploadSpeed = readLong(cursor, SpeedTestStats.SpeedParam.SP_UL_SPEED_TRIMMED_BUFF);
        }
        // Bytes each phase moved; the upload's count OS traffic, so they stay 0 where the upload
        // was monitored through its buffer.
        this.downloadSize = readLong(cursor, SpeedTestStats.SpeedParam.SP_DL_SIZE);
        this.uploadSize = readLong(cursor, SpeedTestStats.SpeedParam.SP_UL_SIZE);
        this.publicIp = readString(cursor, PublicIpProvider.PublicIpField.PUBLIC_IP);
        wifiSsid = readString(cursor, CellIdentityProvider.MeasurementKey.WF_SSID);

        int wfIp = readInt(cursor, CellIdentityProvider.MeasurementKey.WF_IP);
        int wfIp0 = (wfIp >> 0 ) & 255;
        int wfIp1 = (wfIp >> 8 ) & 255;
        int wfIp2 = (wfIp >> 16) & 255;
        int wfIp3 = (wfIp >> 24) & 255;
        this.wifiIp = String.format(Locale.US, "%d.%d.%d.%d", wfIp0, wfIp1, wfIp2, wfIp3);

        // Builds the keys SP_HTTP_LAT_0_MEDIAN through SP_HTTP_LAT_4_MEDIAN.
        List<SpeedTestStats.SpeedParam> latencies = latencyKeys("MEDIAN");
        List<Long> medians = new ArrayList<>();

        for (SpeedTestStats.SpeedParam key : latencies) {
            medians.add(readLong(cursor, key));
        }

        // For example, medians [0, 45, -1, 38, 0] give 38, and medians with no positive value give
        // -1.
        this.medianLatency = minimum(medians);
        this.appPerformance = readString(cursor, SpeedColumn.KEY_APP_PERFORMANCE);
    }

    /**
     * Skips empty (0) and failed (-1) slots; returns -1 when no slot has a latency.
     */
    private long minimum(List<Long> medians) {
        // Long.MAX_VALUE marks that nothing was found yet, which is why it is turned into -1 on
        // return.
        long shortest = Long.MAX_VALUE;
        for (long candidate : medians) {
            if (candidate > 0 && candidate < shortest) {
                shortest = candidate;
            }
        }
        return shortest == Long.MAX_VALUE ? -1 : shortest;
    }

    private static String readString(Cursor cursor, ColumnDefinition key) {
        // All four readers resolve the column index by name on every call rather than caching it.
        int index = cursor.getColumnIndex(key.getColumnName());
        return cursor.getString(index);
    }

    private static int readInt(Cursor cursor, ColumnDefinition key) {
        int index = cursor.getColumnIndex(key.getColumnName());
        return cursor.getInt(index);
    }
    private static double readDouble(Cursor cursor, ColumnDefinition key) {
        int index = cursor.getColumnIndex(key.getColumnName());
        return cursor.getDouble(index);
    }
    private static long readLong(Cursor cursor, ColumnDefinition key) {
        int index = cursor.getColumnIndex(key.getColumnName());
        return cursor.getLong(index);
    }

    /**
     * The enum constants are found by built name, so valueOf throws IllegalArgumentException if
     * any of the five names is absent from SpeedParam.
     */
    private List<SpeedTestStats.SpeedParam> latencyKeys(String suffix) {
        List<SpeedTestStats.SpeedParam> keys = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            keys.add(SpeedTestStats.SpeedParam.valueOf("SP_HTTP_LAT_" + i + "_" + suffix));
        }
        return keys;
    }

    /**
     * Updates the in-memory name and persists it to the row identified by rowId.
     */
    public void setUserName(String newName) {
        this.userName = newName;
        SpeedDatabase.getInstance().updateUserChosenName(rowId, newName);
    }

    public String getWifiIp() {
        return wifiIp;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public String getAppPerformance() { return this.appPerformance; }

    public String getDisplayName() {
        if (userName != null && ! userName.isEmpty()) {
            // User-set name is always highest priority
            return userName;
        } else if (connectionType == ConnectivityManager.TYPE_WIFI) {
            // Then, WiFi name
            return wifiSsid != null ? wifiSsid : "";
        } else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
            // Then, the generic mobile label
            return Application.getAppContext().getString(R.string.mobile_label);
        } else {
            // For other connection types, a non-empty network name is preferred; otherwise the
            // SSID is returned as is, so null can pass through here, unlike in the Wi-Fi branch.
            if (networkName != null && ! networkName.isEmpty()) {
                return networkName;
            } else {
                return wifiSsid;
            }
        }
    }

    public int getRowId() {
        return rowId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getMedianLatency() {
        return medianLatency;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    /**
     * Bytes downloaded and uploaded by the test, as the data it used.
     */
    public long getDownloadSize() { return downloadSize; }

    public long getUploadSize() { return uploadSize; }

    public long getDownloadKbps() {
        // Multiplies the stored speed by 10, divides by 8 as a float and rounds; for example, 1001
        // gives 10010 / 8 = 1251.25, which rounds to 1251.
        return Math.round((getDownloadSpeed() * 10) / 8f);
    }

    public long getUploadKbps() {
        return Math.round((getUploadSpeed() * 10) / 8f);
    }

    public int getConnectionType() {
        return connectionType;
    }
}
