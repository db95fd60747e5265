package com.raltatia.datacollection.measurements.checks;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.StoredMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.permissions.PermissionManager;
import com.raltatia.datacollection.schedules.monitors.MonitorRegistry;
import com.raltatia.datacollection.schedules.monitors.ScheduleMonitor;

/**
 * Gets a fix from the fused location provider and reuses a stored fix that is under 2 s old. The
 * API client, its thread and the save throttle are static, so all instances share them.
 */
public class LocationMeasurement
        extends StoredMeasurement
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ProgressMeasurement {

    private static final String tag = LocationMeasurement.class.getSimpleName();

    private LocationHelper locationResult;

    private static HandlerThread locationThread;

    /**
     * The client is built once, and again after a failed connection. Its connection callbacks go
     * to the instance that built it, so onConnected fills that instance's result.
     */
    private static GoogleApiClient apiClient;

    /**
     * Holds the time of the last save to preferences. All instances share it, and it is compared
     * against saveDelay (10 s).
     */
    private static long lastSaveTime = 0;
    private static final long saveDelay = 10000;

    /**
     * Whether mock locations are allowed in the secure settings
     */
    private static boolean isMockLocationEnabled() {
        if (AppContext.context == null) {
            Logger.log(tag, "[!] RaltaTiaNdcSdk.context is NULL");
            return false;
        }
        else {
            try {
                String mockServiceName = "mock_location";
                String mockLocation = Settings.Secure.getString(AppContext.context.getContentResolver(), mockServiceName);
                // Any value other than "0" counts as enabled. A missing setting throws inside the
                // try, and the method returns false.
                return !mockLocation.equals("0");
            }
            catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Initial request of location
     */
    @Override
    public void attach(MeasurementContext context) {
        Logger.log(tag, "[perform] hashcode: ", hashCode());
        locationResult = new LocationHelper();
        locationResult.setMockLocation(isMockLocationEnabled());

        long currentTime = System.currentTimeMillis();

        long timeDelta = 0;
        boolean isUpdateDue;
        // Only a stored fix can skip the update. Without one, timeDelta stays 0 and the log shows
        // 0 secs.
        if (LocationHelper.getStoredLocation() != null) {

            long initLocationTime = LocationHelper.getStoredLocation().getTime();

            // Copy the stored location into the current result
            locationResult.setLocation(LocationHelper.getStoredLocation(), currentTime);

            // Determine the age of location, in milliseconds
            timeDelta = currentTime - initLocationTime;
            // A stored fix older than 2000 ms triggers an update. For example, a fix at 1000 with
            // now at 4000 gives 3000, which is too old.
            isUpdateDue = timeDelta > 2000;
        } else {
            isUpdateDue = true;
        }

        if (isUpdateDue) {
            Logger.log(tag, "Sufficient time since last location update: " + timeDelta / 1000 + "secs. Building GoogleApiClient...");
            connectApiClient();
        } else {
            Logger.log(tag, "We have a very recent location fix, no need to update");
        }
    }

    /**
     * A true result also sets lastSaveTime, so calling this uses up the slot. After a save at
     * 0, a call at 4000 returns false and a call at 10001 returns true.
     */
    private static boolean isSaveDue() {
        long now = System.currentTimeMillis();
        if (now > lastSaveTime + saveDelay) {
            lastSaveTime = now;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public MeasurementResult getRecord() {
        Logger.log(tag, "[retrieveResult]");
        // With no fix in this run, the copy in preferences is returned instead; locationResult
        // stays this run's result, which fixes arriving later still fill. Only a run that has a
        // fix saves it, and at most once per 10 s across instances.
        LocationHelper record = locationResult;
        if (locationResult.getLocation() == null) {
            Logger.log(tag, "mLocationMeasurementResult.getLocation() is NULL!");

            Logger.log(tag, "   Reading from preferences...");
            // Retrieve location stored in preferences
            record = LocationHelper.readFromPreferences();
            if (record == null) {
                Logger.log(tag, "      mLocationMeasurementResult NULL!");
            } else {
                Logger.log(tag, "      location: ", record.getLocation());
            }
        }
        else if (isSaveDue()){
            Logger.log(tag, "   Serializing location to preferences...");
            locationResult.saveToPreferences();
            store(locationResult);
        }
        else {
            Logger.log(tag, "   ELSE");
            store(locationResult);
        }

        // Monitors are refreshed on every record, whichever branch ran.
        ScheduleMonitor.getInstance().refresh();
        MonitorRegistry.getInstance().refresh();

        finish();

        Logger.log(tag, "--> returning mLocationMeasurementResult: ", record == null ? null : record.getLocation());
        return record;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.LOCATION;
    }

    /* Location API methods */

    // onConnected is called, indicating that the client is ready to use.
    @Override
    public void onConnected(Bundle bundle) {
        Logger.log(tag, "[onConnected]");
        requestLastLocation();
    }

    /**
     * The status arrives later on the client's handler. It is written into whatever locationResult
     * holds at that time.
     */
    private void checkLocationSettings(GoogleApiClient client) {
        LocationServices.SettingsApi
                .checkLocationSettings(client, buildSettingsRequest())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {

                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        Status status = locationSettingsResult.getStatus();
                        locationResult.setSettingsStatus(status);
                    }
                });
    }

    // Client is ready to use; try get last known location
    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        Logger.log(tag, "[onApiClientAvailable]");
        // The permission check applies only on API 23 and up, and only when a context is set.
        if ((Build.VERSION.SDK_INT >= 23) && (AppContext.context != null) &&
                !PermissionManager.getInstance().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.log(tag, "ACCESS_FINE_LOCATION permission not granted");
            return;
        }

        checkLocationSettings(apiClient);

        locationResult.setLocationEnabled(isLocationEnabled(AppContext.context));

        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        Logger.log(tag, "   mLastLocation ", location);

        storeLocation( location );

        // A last fix younger than 5000 ms is kept as is. For example, a fix at 10000 with now at
        // 14000 is fresh. Otherwise one more update is requested.
        if ((location != null) && ((location.getTime() + 5000)> System.currentTimeMillis())) {
            Logger.log(tag, "   mLastLocation.getTime() ", location.getTime(), " now ", System.currentTimeMillis() );
        } else {
            Logger.log(tag, "   requestSingleUpdate");
            // if we don't have the last location (or it is older than
            // 5 seconds), request one update to get the latest fix
            requestSingleUpdate();
        }
    }

    /**
     * A null fix is ignored, so an earlier fix is never cleared.
     */
    private void storeLocation(Location location) {
        if (location != null) {
            Logger.log(tag, "Location returned ", location);
            locationResult.setLocation( location, System.currentTimeMillis() );
            ScheduleMonitor.getInstance().refresh();
        }
    }

    private LocationRequest balancedRequest() {
        return buildRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    private LocationRequest highAccuracyRequest() {
        return buildRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * The priority is the only input, and every other setting of the request is fixed.
     */
    private LocationRequest buildRequest(int priority) {
        LocationRequest req = new LocationRequest();
        req.setInterval(0L);
        req.setNumUpdates(1);

        req.setFastestInterval(0L);
        req.setPriority(priority);
        return req;
    }

    private LocationSettingsRequest buildSettingsRequest() {
        return new LocationSettingsRequest.Builder()
                .addLocationRequest(balancedRequest())
                .build();
    }

    @SuppressLint("MissingPermission")
    private void requestSingleUpdate() {
        if (Build.VERSION.SDK_INT >= 23 && AppContext.context != null
                && !PermissionManager.getInstance().hasPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.log(tag, "ACCESS_FINE_LOCATION permission not granted");
            return;
        }

        if (!isClientConnected()) {
            Logger.log(tag, "requestSingleUpdate: Google API  client not initialised or not connected");
            return;
        }

        Logger.log(tag, "[requestSingleUpdate]");
        try {
            FusedLocationProviderApi api = LocationServices.FusedLocationApi;
            // The accuracy follows useBalancedAccuracy on the current result.
            LocationRequest request = locationResult.useBalancedAccuracy() ? balancedRequest() : highAccuracyRequest();
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Logger.log(tag, "[onLocationChanged]");
                    storeLocation( location );
                }
            };
            // Fixes are delivered on locationThread's looper. An IllegalStateException or
            // NullPointerException here is only logged.
            api.requestLocationUpdates(apiClient, request, listener, locationThread.getLooper());
        } catch (IllegalStateException | NullPointerException e) {
            Logger.logError(tag, e);
        }
    }

    private boolean isClientConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    /**
     * Synchronized on this instance. Starts the shared thread once, then builds and connects
     * the shared client only if none exists yet. Connecting is asynchronous and continues in
     * onConnected. An existing client that is connected is read at once, but one still connecting
     * gets no request.
     */
    private synchronized void connectApiClient() {

        if( AppContext.context == null ) {
            Logger.log(tag, "[!] RaltaTiaNdcSdk.context is NULL");
            return;
        }

        if ((Build.VERSION.SDK_INT >= 23) && !PermissionManager.getInstance().hasPermission( Manifest.permission.ACCESS_FINE_LOCATION )) {
            Logger.log(tag, "COULD NOT buildGoogleApiClient. ACCESS_FINE_LOCATION permission not granted");
            return;
        }

        if (locationThread == null) {
            locationThread = new HandlerThread("LocationHandlerThread");
            locationThread.start();
        }

        Logger.log(tag, "[buildGoogleApiClient]");

        if (apiClient == null) {
            Logger.log(tag, "   sGoogleApiClient null. building...");
            apiClient = new GoogleApiClient.Builder(AppContext.context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .setHandler(new Handler(locationThread.getLooper()))
                    .build();

            Logger.log(tag, "   sGoogleApiClient.connect()...");
            apiClient.connect();
        } else {
            if (apiClient.isConnected()) {
                Logger.log(tag, "   sGoogleApiClient is connected. ");
                requestLastLocation();
            }
        }
    }

    /**
     * Suspension is only logged, as the client restores the connection itself. A failed client is
     * dropped, so the next attach builds and connects a new one.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Logger.log(tag, "onConnectionSuspended() called with: " + "i = [" + i + "]");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log(tag, "onConnectionFailed ", connectionResult);
        apiClient = null;
    }

    /**
     * On KITKAT and up, location counts as enabled unless LOCATION_MODE is off, and a missing
     * setting gives false. On older versions it counts as enabled when the allowed-providers list
     * is non-empty, and an error gives true.
     */
    private static boolean isLocationEnabled(Context context) {
        if (AppContext.context == null) {
            Logger.log(tag, "[isLocationEnabled] RaltaTiaNdcSdk.context is NULL");
            return false;
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    int locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
                    return locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF;
                } catch (android.provider.Settings.SettingNotFoundException e) {
                    Logger.logError(tag, e, "[isLocationEnabled]");
                    return false;
                }
            } else {
                try {
                    String locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    return !TextUtils.isEmpty(locationProviders);
                }
                catch (Exception e) {
                    Logger.logError(tag, e, "Failed to read location enabled settings");
                    return true;
                }
            }
        }
    }

    @Override
    public int getUpdateInterval() {
        return 1000;
    }
}
