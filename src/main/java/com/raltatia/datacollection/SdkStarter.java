/*
 * Each public method wraps one CollectionMode in an Intent and starts CollectionRoutinesService
 * with it. Nothing is applied here: the calls only deliver the intent and return at once.
 */
package com.raltatia.datacollection;

import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.CollectionRoutinesService.CollectionMode;

/**
 * Public start facade: each call asks the collection service to apply one collection mode.
 */
public class SdkStarter {

    public static void startSlowerDataCollection(Context context) {
        start(context, CollectionMode.START_SLOWER_DATA_COLLECTION);
    }

    public static void startStandardDataCollection(Context context) {
        start(context, CollectionMode.START_STANDARD_DATA_COLLECTION);
    }

    public static void startFastestDataCollection(Context context) {
        start(context, CollectionMode.START_FASTEST_DATA_COLLECTION);
    }

    public static void turnOffDataCollection(Context context) {
        start(context, CollectionMode.TURN_OFF_DATA_COLLECTION);
    }

    /**
     * Applies the level saved by the last start again, e.g. after the configuration changed.
     */
    public static void restart(Context context) {
        start(context, CollectionMode.START_DATA_COLLECTION_USING_SAVED_PREF);
    }

    private static void start(Context context, CollectionMode mode) {
        Intent intent = new Intent(context, CollectionRoutinesService.class);
        // The key must match the one the service reads. The enum travels as a Serializable extra.
        intent.putExtra("collection_routine_method", mode);
        // Returns before the mode takes effect. On newer Android versions, starting a service
        // while the app is in the background can throw IllegalStateException.
        context.startService(intent);
    }
}
