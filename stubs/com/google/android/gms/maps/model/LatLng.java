// A plain stand-in for the Play-services class LatLng, because the app's map code builds on the
// stand-in maps classes in place of the served maps library.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Kept as given, while the real LatLng clamps latitude to ±90 and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
