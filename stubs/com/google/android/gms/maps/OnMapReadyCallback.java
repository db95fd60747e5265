// A plain stand-in for the Play-services interface OnMapReadyCallback, because the served maps
// library needs AndroidX fragments and the Play services app.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
