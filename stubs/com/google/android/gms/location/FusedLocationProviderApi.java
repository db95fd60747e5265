// A plain stand-in for the Play-services interface FusedLocationProviderApi, because the served one
// needs the Play services app; it hands on to the device's android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * The newest last known fix over the enabled providers, or null when none has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        // The client need not be connected here, whereas the library throws IllegalStateException
        // for a client that is not connected yet.
        LocationManager locationManager = locationManager(client);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Asks the provider the request's priority picks for updates at the request's interval, on
     * the given looper, and stops after the request's number of updates. With no provider
     * enabled, no update comes.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener, Looper looper) {
        LocationManager locationManager = locationManager(client);
        String provider = request.pickProvider(locationManager);
        if (provider != null) {
            // Minimum distance is always 0, and no fastest interval reaches LocationManager, while
            // the library also honours a request's fastest interval and smallest displacement.
            locationManager.requestLocationUpdates(provider, request.interval, 0f,
                    new Forwarder(locationManager, listener, request.numUpdates), looper);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Passes fixes from LocationManager to the listener and unregisters after the last one.
     */
    private static final class Forwarder implements android.location.LocationListener {

        private final LocationManager locationManager;
        private final LocationListener listener;
        private int remaining;

        Forwarder(LocationManager locationManager, LocationListener listener, int numUpdates) {
            this.locationManager = locationManager;
            this.listener = listener;
            this.remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) {
                return;
            }
            remaining--;
            if (remaining == 0) {
                locationManager.removeUpdates(this);
            }
            listener.onLocationChanged(location);
        }
    }
}
