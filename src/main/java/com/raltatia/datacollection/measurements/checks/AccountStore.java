package com.raltatia.datacollection.measurements.checks;

import android.Manifest;
import android.content.ContentValues;

import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.Measurement2;
import com.raltatia.datacollection.permissions.PermissionManager;
import com.raltatia.datacollection.schedules.EventScheduler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status (PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED) of the permissions the SDK
 * reports, as it was when the store was made. Written as PM_ and the permission's short name.
 */
public class AccountStore implements Measurement2 {

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Map<String, Integer> statuses = new LinkedHashMap<String, Integer>();

    AccountStore() {
        for (String permission : PERMISSIONS) {
            statuses.put(permission, PermissionManager.getInstance().getPermissionStatus(permission));
        }
    }

    /**
     * A permission outside the reported ones is checked now.
     */
    public Object checkPermission(String permission) {
        Integer status = statuses.get(permission);
        return status != null ? status : PermissionManager.getInstance().getPermissionStatus(permission);
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        for (Map.Entry<String, Integer> status : statuses.entrySet()) {
            SqlHelper.putValue(values, "PM_" + status.getKey().substring(status.getKey().lastIndexOf('.') + 1), status.getValue());
        }
        return values;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }
}
