// A plain stand-in for the Play-services class CameraUpdate, because the served maps library needs
// the Play services app; it holds the target and zoom the camera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the real class, it can only carry a target and a zoom.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
