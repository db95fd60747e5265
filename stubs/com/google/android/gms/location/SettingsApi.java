// A plain stand-in for the Play-services interface SettingsApi, because the served one needs the
// Play services app; it checks the requests against the providers enabled in LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    /**
     * The result comes later on the client's looper: SUCCESS when every request has an enabled
     * provider, RESOLUTION_REQUIRED otherwise.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client,
            final LocationSettingsRequest request) {
        return new PendingResult<LocationSettingsResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super LocationSettingsResult> callback) {
                new Handler(client.getLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(check(client, request));
                    }
                });
            }
        };
    }

    private static LocationSettingsResult check(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        int statusCode = CommonStatusCodes.SUCCESS;
        for (LocationRequest locationRequest : request.locationRequests) {
            if (locationManager == null || locationRequest.pickProvider(locationManager) == null) {
                statusCode = CommonStatusCodes.RESOLUTION_REQUIRED;
                break;
            }
        }
        // This Status carries no resolution, unlike the library's, whose RESOLUTION_REQUIRED
        // status holds a PendingIntent that startResolutionForResult opens to ask the user to
        // change settings.
        return new LocationSettingsResult(new Status(statusCode));
    }
}
