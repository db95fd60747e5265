/*
 * Turns a broadcast receiver's manifest component on or off in the package manager, identified by
 * the receiver's class within this app's package.
 */
package com.raltatia.datacollection.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.AppContext;

public class ReceiverToggler {

    public static void disableReceiver(BroadcastReceiver receiver) {
        // The setting persists across restarts until changed again; DONT_KILL_APP keeps the
        // running app alive while the change applies.
        ComponentName component = new ComponentName(AppContext.context, receiver.getClass());
        AppContext.context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void enableReceiver(BroadcastReceiver receiver) {
        ComponentName component = new ComponentName(AppContext.context, receiver.getClass());
        AppContext.context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

}
