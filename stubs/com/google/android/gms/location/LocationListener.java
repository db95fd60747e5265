// A plain stand-in for the Play-services interface LocationListener, because the served location
// library needs the Play services app; it receives the fixes a location request asks for.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
