/*
 * Reads a permission's current status from PermissionManager on each call; nothing is cached, so a
 * later change is seen.
 */
package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.permissions.PermissionManager;

/**
 * The status (PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED) of the permissions the SDK
 * reports, read when asked.
 */
public class AccountStore {

    public int checkPermission(String permission) {
        return PermissionManager.getInstance().getPermissionStatus(permission);
    }
}
