/*
 * Looks up the network operator and SIM operator codes from Android's TelephonyManager, resolving
 * each once per instance and caching it.
 */
package com.raltatia.datacollection.remoteconfig;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.helpers.Logger;

public class NetworkConfigurationImpl implements NetworkConfigProvider {

    private String networkId;
    private String simId;

    @Override
    public String getNetworkId (Context context) {
        // Any non-null result is cached, including the empty string returned for a null context,
        // so later calls skip the lookup even when given a valid context.
        if (this.networkId == null) {
            this.networkId = resolveNetworkId(context);
        }

        return this.networkId;
    }

    @Override
    public String getSimId (Context context) {
        if (simId == null) {
            simId = resolveSimId(context);
        }

        return simId;
    }

    /**
     * Returns empty for a null context or a missing TelephonyManager; otherwise returns
     * getNetworkOperator, the MCC+MNC code of the registered network.
     */
    private String resolveNetworkId(Context context) {
        String ret = "";

        if (context == null) {
            Logger.log("NetworkConfigurationImp", "resolveNetworkId() called with Invalid Context");
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                ret = tm.getNetworkOperator();
            }
        }

        return ret;
    }

    /**
     * Like resolveNetworkId, but reads getSimOperator.
     */
    private String resolveSimId(Context context) {
        String ret = "";

        if (context == null) {
            Logger.log("NetworkConfigurationImp", "resolveNetworkSimId() called with Invalid Context");
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                ret = tm.getSimOperator();
            }
        }

        return ret;
    }
}
