// A plain stand-in for the Play-services class LocationSettingsResult, because the served location
// library needs the Play services app; it carries the status of a settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {

    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
