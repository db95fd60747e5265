// A plain stand-in for the Play-services class UiSettings, because the served maps library needs
// the Play services app; the settings are kept as state and start enabled.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    /**
     * Unlike the real class, there are no getters, and the four gestures share this one flag.
     */
    private boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    /**
     * Sets the scroll, zoom, tilt and rotate gestures together.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
