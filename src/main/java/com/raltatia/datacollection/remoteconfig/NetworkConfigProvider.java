package com.raltatia.datacollection.remoteconfig;

import android.content.Context;

public interface NetworkConfigProvider {

    /*
     * gets operator id from the telephony manager
     * return empty if SDK telephony manager null
     * */
    String getNetworkId(Context context);
    /**
     * Same contract as getNetworkId, but for the SIM's operator.
     */
    String getSimId(Context context);
}
