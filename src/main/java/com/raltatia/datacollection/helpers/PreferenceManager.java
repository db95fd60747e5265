/*
 * Typed accessors over the single SharedPreferences file "oscontribution", reached through a
 * lazily created singleton. Every getter and setter calls getPreferences afresh, which reads
 * AppContext.context, so that field must be set before any call. Doubles are stored as the raw
 * long bits of the double to keep full precision, and two readers migrate older formats (floats, a
 * string-coded sending preference) to the current one on first read. Most setters use apply,
 * writing in the background; those returning boolean use commit, which writes synchronously and
 * reports success.
 */
package com.raltatia.datacollection.helpers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.schedules.monitors.LocationMonitor.LatLng;

public class PreferenceManager {

    /**
     * Holder idiom: the JVM creates instance on the first getInstance call, and class
     * initialisation makes that thread-safe without locking.
     */
    private static final class InstanceHolder {
        static final PreferenceManager instance = new PreferenceManager();
    }
    public static PreferenceManager getInstance() {
        return InstanceHolder.instance;
    }
    private PreferenceManager() {}

    public void setDeviceShuttingDown(boolean isDeviceShuttingDown) {
        getPreferences()
                .edit()
                .putBoolean("is_device_shutting_down", isDeviceShuttingDown)
                .apply();
    }

    public boolean isDeviceShuttingDown() {
        return getPreferences().getBoolean("is_device_shutting_down", false);
    }

    public boolean isDataCollectionEnabled() {
        return getPreferences().getBoolean("pref_data_collection_enabled", false);
    }

    public void setDataCollectionEnabled(boolean isDataCollectionEnabled) {
        getPreferences()
                .edit()
                .putBoolean("pref_data_collection_enabled", isDataCollectionEnabled)
                .apply();
    }

    public void putString(String key, String data) {
        getPreferences().edit().putString(key, data).apply();
    }

    /**
     * Returns "" rather than null when the key is absent.
     */
    public String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public long getSignificantChangeLastTime() {
        return getPreferences().getLong("pref_significant_change_last_time", 0);
    }

    public void setSignificantChangeLastTime(long time) {
        getPreferences().edit().putLong("pref_significant_change_last_time", time).apply();
    }

    /**
     * Zero is written with commit, so the cleared time is on disk when this returns;
     * getConfigDownloadTime then reports 0, the same as never downloaded.
     */
    public void clearConfigDownloadTime() {
        setConfigDownloadTime(0l);
    }

    /**
     * With nothing saved, both coordinates read as 0.0, since long bits 0 decode to 0.0, giving a
     * LatLng of (0, 0).
     */
    public LatLng getLastLocation() {
        Logger.log("PreferenceManager", "[getLastLocation]");
        double lat = readDoubleSetting("pref_significant_change_last_lat");
        double lng = readDoubleSetting("pref_significant_change_last_lng");
        return new LatLng(lat, lng);
    }

    /**
     * Reads a double stored as long bits. If the key holds a float, getLong throws
     * ClassCastException; the float is then widened, rewritten as long bits with commit so later
     * reads take the first path, and returned. Any error in that fallback yields 0.
     */
    private double readDoubleSetting(String prefKey) {
        double val;
        try {
            val = Double.longBitsToDouble(getPreferences().getLong(prefKey, 0));
        }
        catch(ClassCastException e)
        {
            //Value was stored as a float; convert it to long bits
            try {
                val = getPreferences().getFloat(prefKey, 0);
                getPreferences().edit().putLong(prefKey, Double.doubleToLongBits(val)).commit();
            }
            catch(Exception readError)
            {
                Logger.logError("PreferenceManager", readError);
                val = 0;
            }
        }
        return val;
    }

    /**
     * Both coordinates go through one editor so apply stores them together; they must be written
     * as long bits because readDoubleSetting decodes them that way.
     */
    public void setLastLocation(LatLng latLng) {
        SharedPreferences.Editor ed = getPreferences().edit();
        ed.putLong("pref_significant_change_last_lat", Double.doubleToLongBits(latLng.latitude));
        ed.putLong("pref_significant_change_last_lng", Double.doubleToLongBits(latLng.longitude));
        ed.apply();
    }

    public String getLastWifiConnection() {
        return getPreferences().getString("pref_last_wifi_connection", "");
    }

    public void setLastWifiConnection(String wifi) {
        getPreferences().edit().putString("pref_last_wifi_connection", wifi).apply();
    }

    public long getLastWifiScanResultsTime() {
        return getPreferences().getLong("pref_last_wifi_scan_results_time", 0);
    }

    public void setLastWifiScanResultsTime(long time) {
        getPreferences().edit().putLong("pref_last_wifi_scan_results_time", time).apply();
    }

    public void setDeviceIdTime(String deviceIdTime) {
        getPreferences()
                .edit()
                .putString("DEVICE_ID_TIME", deviceIdTime)
                .apply();
    }

    /**
     * Unlike most string getters here, the default is null, so callers can tell an unset value
     * from an empty one.
     */
    public String getDeviceIdTime() {
        return getPreferences().getString("DEVICE_ID_TIME", null);
    }

    public String getFcmId() {
        return getPreferences().getString("fcmId", "");
    }

    public void setRunSpeed(int speed) {
        getPreferences().edit().putInt("runSpeed", speed).apply();
    }

    public int getRunSpeed() {
        return getPreferences().getInt("runSpeed", 2);
    }

    public void setRandomTwelveHourOffset(int newOffset) {
        getPreferences().edit().putInt("pref_random_12_hour_offset", newOffset).apply();
    }

    public int getRandomTwelveHourOffset() {
        // The default is 26 half hours: 1,800,000 ms times 26 is 46,800,000 ms, or 13 hours. The
        // cast applies to INTERVAL_HALF_HOUR before multiplying, and the int product fits without
        // overflow.
        return getPreferences().getInt("pref_random_12_hour_offset", (int) AlarmManager.INTERVAL_HALF_HOUR * 26);
    }

    public void setSendingPreference(int newSendingPref) {
        getPreferences()
                .edit()
                .putInt("sending_preference", newSendingPref)
                .apply();
    }

    /**
     * -1 marks the int key as unset and sends the read to the legacy string key; since
     * readLegacySendingPreference stores 0, 1 or 2 back, later calls skip it.
     */
    public int getSendingPreference() {
        int sendingPref;
        sendingPref = getPreferences().getInt("sending_preference", -1);

        if (sendingPref == -1) {
            sendingPref = readLegacySendingPreference();
        }
        return sendingPref;
    }

    /**
     * Maps the old string values: WIFI_ONLY to 0, ALWAYS_ALLOW_3G to 1, WIFI_PRIORITIZED and
     * anything else to 2. A non-string stored under the old key throws ClassCastException and is
     * treated as WIFI_PRIORITIZED.
     */
    private int readLegacySendingPreference() {
        String sendingPreference;
        int sendingPref;
        try {
            sendingPreference = getPreferences().getString("sendingPreference", "WIFI_PRIORITIZED");
        } catch (ClassCastException e) {
            sendingPreference = "WIFI_PRIORITIZED";
            Logger.logError("PreferenceManager", e, "Preference was stored in different format, this is a rare upgrade issue");
        }
        if (sendingPreference.equals("WIFI_PRIORITIZED")) {
            sendingPref = 2;
        } else if (sendingPreference.equals("WIFI_ONLY")) {
            sendingPref = 0;
        } else if (sendingPreference.equals("ALWAYS_ALLOW_3G")) {
            sendingPref = 1;
        } else {
            sendingPref = 2;
        }

        setSendingPreference(sendingPref);
        return sendingPref;
    }

    /**
     * Rebuilds a Location from the fields setLastKnownLocation writes; with nothing saved every
     * number is 0, the provider is "saved" and the satellite count -1. Satellites and the mock
     * flag go into a new extras Bundle, not into Location's own fields.
     */
    public Location getLastKnownLocation() {
        Location loc = new Location("saved");
        SharedPreferences prefs = getPreferences();
        loc.setAccuracy(prefs.getFloat("location_accuracy", 0.0f));
        loc.setAltitude(Double.longBitsToDouble(prefs.getLong("location_altitude", 0)) );
        loc.setSpeed(prefs.getFloat("location_speed", 0.0f));
        loc.setBearing(prefs.getFloat("location_bearing", 0.0f));
        loc.setLongitude(Double.longBitsToDouble(prefs.getLong("location_longitude", 0)));
        loc.setLatitude(Double.longBitsToDouble(prefs.getLong("location_latitude", 0)));
        loc.setProvider(prefs.getString("location_provider", "saved"));
        loc.setTime(prefs.getLong("location_time", 0));
        int locationSattellites =
                prefs.getInt("location_sat", -1);
        boolean locationMockingEnabled =
                prefs.getBoolean("location_mocking_enabled", false);
        Bundle locationExtras = new Bundle(2);
        locationExtras.putInt("satellites", locationSattellites);
        locationExtras.putBoolean("isFromMockProvider", locationMockingEnabled);
        loc.setExtras(locationExtras);
        return loc;
    }

    //Disable lint as setLastKnownLocation is just a setter
    @SuppressLint("CommitPrefEdits")
    public void setLastKnownLocation(Location loc, Boolean mockLocationInUse) {
        // A null location writes nothing and only logs a warning, leaving the previously saved
        // location in place.
        if (loc == null) {
            Logger.logWarning("PreferenceManager", "Attempt to write Invalid Location, Abort");
        } else {
            SharedPreferences.Editor prefs = getPreferences().edit();
            prefs.putFloat("location_accuracy", loc.getAccuracy());
            prefs.putLong("location_altitude", Double.doubleToLongBits(loc.getAltitude()));
            prefs.putFloat("location_speed", loc.getSpeed());
            prefs.putFloat("location_bearing", loc.getBearing());
            prefs.putLong("location_longitude", Double.doubleToLongBits(loc.getLongitude()));
            prefs.putLong("location_latitude", Double.doubleToLongBits(loc.getLatitude()));
            prefs.putString("location_provider", loc.getProvider());
            prefs.putLong("location_time", loc.getTime());
            int sattelites = -1;
            // Locations without extras, or with extras lacking a satellites entry, are saved with
            // -1, the same default getLastKnownLocation uses.
            if (null != loc.getExtras()) {
                sattelites = loc.getExtras().getInt("satellites", -1);
            }
            prefs.putInt("location_sat", sattelites);
            prefs.putBoolean("location_mocking_enabled", mockLocationInUse);
            prefs.apply();
        }
    }

    public Boolean getAutoExport() {
        return getPreferences().getBoolean("autoExport", false);
    }

    public long getConfigDownloadTime() {
        return getPreferences().getLong("config_download_time", 0);
    }

    //Disable lint as setConfigDownloadTime is just a setter
    @SuppressLint("CommitPrefEdits")
    public boolean setConfigDownloadTime(long timeInMillis) {
        return getPreferences().edit().putLong("config_download_time", timeInMillis)
                .commit();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. Android caches SharedPreferences instances per name within a
     * process, so these repeated calls share one in-memory map.
     */
    private SharedPreferences getPreferences() {
        return AppContext.context.getSharedPreferences("oscontribution", 0);
    }


    public Boolean getNdcFirstUse() {
        // Defaults to true, so a fresh install reads as first use until setNdcFirstUse(false) is
        // committed.
        return getPreferences().getBoolean("ndc_first_use", true);
    }

    public boolean setNdcFirstUse(boolean isFirstTime) {
        return getPreferences().edit().putBoolean("ndc_first_use", isFirstTime).commit();
    }

    public boolean setSdkInitialised(boolean sdkInitalised) {
        return getPreferences().edit().putBoolean("is_sdk_initialised", sdkInitalised).commit();
    }

    public boolean setInstallReferrer(String install_referrer) {
        return getPreferences().edit().putString("install_referrer_full", install_referrer).commit();
    }


    /**
     * Each tag gets its own key prefixed did_oneshot_run_for_, written with commit so the mark is
     * on disk when this returns; nothing in this class resets it.
     */
    public void markOneShotRun(String oneShotTag) {
        getPreferences().edit().putBoolean("did_oneshot_run_for_" + oneShotTag, true).commit();
    }

    public boolean hasOneShotRun(String oneShotTag) {
        return getPreferences().getBoolean("did_oneshot_run_for_" + oneShotTag, false);
    }

    /**
     * Where the video test asks for a YouTube video's info; %s is the video id.
     */
    public String getVideoInfoUrl() {
        // A value saved under video_info_url, for example through putString, replaces the built-in
        // default.
        return getPreferences().getString("video_info_url", "https://www.youtube.com/get_video_info?video_id=%s");
    }

    /**
     * Where the video test reads a Facebook video's page; %s is the video id.
     */
    public String getVideoPageUrl() {
        return getPreferences().getString("video_page_url", "https://www.facebook.com/facebook/videos/%s");
    }
}
