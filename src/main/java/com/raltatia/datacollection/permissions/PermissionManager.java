/*
 * Answers permission queries for the whole process through a checker that PermissionCheckerFactory
 * picks once, when the holder class first creates the instance. Every query calls the checker
 * afresh. Location counts as granted with either fine or coarse access, and Wi-Fi scanning also
 * needs CHANGE_WIFI_STATE.
 */
package com.raltatia.datacollection.permissions;

import android.Manifest;
import android.content.pm.PackageManager;

public class PermissionManager {

  private PermissionChecker checker;

  private PermissionManager() {
    checker = new PermissionCheckerFactory().createChecker();
  }

  public static PermissionManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public boolean hasPermission(String permission) {
    return checker.checkPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public int getPermissionStatus(String permission) {
    return checker.checkPermission(permission);
  }

  public boolean hasLocationPermission() {
    return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  public boolean hasWifiScanPermission() {
    return hasPermission(Manifest.permission.CHANGE_WIFI_STATE) && hasLocationPermission();
  }

  public boolean canAccessLocation() {
    return hasLocationPermission();
  }

  public boolean hasPhoneStatePermission() {
    return hasPermission(Manifest.permission.READ_PHONE_STATE);
  }

  private static final class InstanceHolder {

    /**
     * Built on the first getInstance() call; if AppContext.context is still null then, the legacy
     * checker is kept for the life of the process.
     */
    private static final PermissionManager INSTANCE = new PermissionManager();
  }
}
