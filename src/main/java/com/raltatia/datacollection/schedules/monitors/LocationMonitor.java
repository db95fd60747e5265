/*
 * Holds no state of its own; only the nested LatLng value is used. PreferenceManager gets and sets
 * it, and MonitorRegistry compares its fields directly, since LatLng defines no equals.
 */
package com.raltatia.datacollection.schedules.monitors;

/**
 * Description: Values the location monitors keep between fixes.
 */
public class LocationMonitor {

    /**
     * A latitude and longitude pair, as PreferenceManager stores the place of the last significant
     * change.
     */
    public static class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
