// A plain stand-in for the Play-services class BitmapDescriptor, because the served maps library
// needs the Play services app; it holds the marker image, or none for the default marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
