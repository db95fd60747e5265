/*
 * Reports a permission's grant status from the support library's PermissionChecker, which can also
 * report a denial caused by app-ops.
 */
package com.raltatia.datacollection.permissions;

import com.raltatia.datacollection.AppContext;

public class RuntimePermissionChecker implements PermissionChecker {

  @Override
  public int checkPermission(String permission) {
    return android.support.v4.content.PermissionChecker.checkSelfPermission(AppContext.context, permission);
  }
}
