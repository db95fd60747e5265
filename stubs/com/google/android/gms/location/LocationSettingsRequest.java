// A plain stand-in for the Play-services class LocationSettingsRequest, because the served location
// library needs the Play services app; it lists the requests whose settings are checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

    final List<LocationRequest> locationRequests = new ArrayList<>();

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        private final LocationSettingsRequest request = new LocationSettingsRequest();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            this.request.locationRequests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return request;
        }
    }
}
