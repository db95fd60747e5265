/*
 * Puts one permission lookup behind a single method, so callers can swap implementations.
 */
package com.raltatia.datacollection.permissions;

/**
 * Returns PackageManager.PERMISSION_GRANTED or a denial code for the given permission.
 */
public interface PermissionChecker {

  int checkPermission(String permission);
}
