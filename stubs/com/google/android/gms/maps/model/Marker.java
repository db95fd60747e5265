// A plain stand-in for the Play-services class Marker, because the served maps library needs the
// Play services app; a marker keeps its position, icon and tag, and remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    /**
     * Fixed once made: the real Marker also has getPosition and setPosition, which this stub
     * lacks.
     */
    private final LatLng position;
    private final Collection<Marker> mapMarkers;
    private BitmapDescriptor icon;
    private Object tag;

    /**
     * Made by GoogleMap.addMarker; mapMarkers is the map's own marker collection.
     */
    public Marker(MarkerOptions options, Collection<Marker> mapMarkers) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.mapMarkers = mapMarkers;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
