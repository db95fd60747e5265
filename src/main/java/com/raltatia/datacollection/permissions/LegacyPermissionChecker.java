/*
 * Reports a permission's grant status from the support library's
 * ContextCompat.checkSelfPermission, using the app-wide context.
 */
package com.raltatia.datacollection.permissions;

import com.raltatia.datacollection.AppContext;

public class LegacyPermissionChecker implements PermissionChecker {

  @Override
  public int checkPermission(String permission) {
    return android.support.v4.content.ContextCompat.checkSelfPermission(AppContext.context, permission);
  }
}
