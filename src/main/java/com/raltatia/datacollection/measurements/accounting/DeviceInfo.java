/*
 * Reads the values the SDK reports about the device and keeps the collection level in preferences.
 * The device id is made lazily: the first getValue for DEVICE_ID or DEVICE_ID_TIME creates a
 * random UUID and stores it together with the current time in milliseconds, and later calls return
 * the stored pair.
 */
package com.raltatia.datacollection.measurements.accounting;

import android.content.Context;
import android.os.Build;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.PreferenceManager;

import java.util.UUID;

/**
 * The device's identity as the SDK reports it (a random id made on first use and the time it was
 * made, the model, the host app's package) and the data collection level the user chose.
 */
public class DeviceInfo {

    /**
     * One of CollectionRoutinesService.CollectionLevel's codes.
     */
    public static void setDataCollectionLevel(int level) {
        // The level is kept through PreferenceManager's setRunSpeed, and getDataCollectionLevel
        // reads it back with getRunSpeed.
        PreferenceManager.getInstance().setRunSpeed(level);
    }

    public static int getDataCollectionLevel() {
        return PreferenceManager.getInstance().getRunSpeed();
    }

    /**
     * Allowed unless the level is NONE (0).
     */
    public static boolean isDataCollectionAllowed(Context context) {
        return getDataCollectionLevel() != 0;
    }

    public static String getValue(DeviceInfoKey key) {
        switch (key) {
            case DEVICE_ID:
                return getDeviceId();
            case DEVICE_ID_TIME:
                // Called for its effect: it creates and stores the id and its time when no id
                // exists yet, so the time read next is present even on first use.
                getDeviceId();
                return PreferenceManager.getInstance().getDeviceIdTime();
            case MODEL:
                return Build.MODEL;
            case PACKAGE_NAME:
                return AppContext.context.getPackageName();
        }
        return null;
    }

    /**
     * Synchronized so two threads asking at once cannot each make and store a different id.
     */
    private static synchronized String getDeviceId() {
        PreferenceManager preferences = PreferenceManager.getInstance();
        String deviceId = preferences.getString(DeviceInfoKey.DEVICE_ID.getKey());
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            preferences.putString(DeviceInfoKey.DEVICE_ID.getKey(), deviceId);
            preferences.setDeviceIdTime(String.valueOf(System.currentTimeMillis()));
        }
        return deviceId;
    }

    /**
     * getKey() is the name under which the value is stored and sent.
     */
    public enum DeviceInfoKey {
        DEVICE_ID, MODEL, DEVICE_ID_TIME, PACKAGE_NAME;

        public String getKey() {
            return name();
        }
    }
}
