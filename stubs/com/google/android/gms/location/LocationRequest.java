// A plain stand-in for the Play-services class LocationRequest, because the served location
// library needs the Play services app; its priority picks the LocationManager provider to use.
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.List;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 3600000L;
    int numUpdates = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /**
     * LocationManager has no fastest interval, so it is not kept.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        // No check here: the library's setNumUpdates throws for zero or less, whereas with this
        // stub such a request never delivers an update.
        this.numUpdates = numUpdates;
        return this;
    }

    /**
     * The first enabled provider in this request's order of preference: GPS before network for
     * high accuracy, network before GPS otherwise. Null when neither is enabled.
     */
    String pickProvider(LocationManager locationManager) {
        String[] preferred = priority == PRIORITY_HIGH_ACCURACY
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        List<String> enabled = locationManager.getProviders(true);
        for (String provider : preferred) {
            if (enabled.contains(provider)) {
                return provider;
            }
        }
        return null;
    }
}
