/*
 * Picks a PermissionChecker: construction reads the app's target SDK into a static field, and
 * createChecker picks the runtime checker only for targets up to Lollipop MR1 on Marshmallow or
 * newer devices.
 */
package com.raltatia.datacollection.permissions;

import android.os.Build;

import com.raltatia.datacollection.AppContext;

class PermissionCheckerFactory {

  /**
   * -1 means unknown and selects the legacy checker; it stays -1 while no context is set.
   */
  private static int targetSdkVersion = -1;

  public PermissionCheckerFactory() {
    readTargetSdkVersion();
  }

  private void readTargetSdkVersion() {
    if (AppContext.context != null) {
      targetSdkVersion = AppContext.context.getApplicationContext().getApplicationInfo().targetSdkVersion;
    }
  }

  PermissionChecker createChecker() {
    return needsRuntimeChecker() ? new RuntimePermissionChecker() : new LegacyPermissionChecker();
  }

  private boolean needsRuntimeChecker() {
    return (targetSdkVersion != -1) && (targetSdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1)
        && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
  }
}
