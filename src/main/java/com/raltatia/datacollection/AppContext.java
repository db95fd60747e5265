/*
 * Holds the SDK's static state and its entry point. initialize keeps the application context and
 * asks the collection service to start, and getHttpClient builds one OkHttpClient lazily for later
 * calls to reuse. Code that reads context needs initialize, or the service, to have set it first.
 */
package com.raltatia.datacollection;

import android.content.Context;

import com.raltatia.datacollection.credentials.SdkNotInitialisedException;
import com.raltatia.datacollection.helpers.MiscUtils;

import okhttp3.OkHttpClient;

/**
 * Process-wide state of the SDK: the application context, set by the app and by the collection
 * service, and the one HTTP client every request is made from.
 */
public class AppContext {

    /**
     * Public and not synchronized, and null until set, so CellInfo, SpeedTestRecord and the other
     * readers depend on initialisation having run.
     */
    public static Context context;

    /**
     * Created by the first getHttpClient call and never replaced after that.
     */
    private static OkHttpClient httpClient;

    public static synchronized OkHttpClient getHttpClient() {
        // The method lock keeps two threads that call at once from each creating a client.
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * True in the SDK's own background process, where collection starts at the saved frequency;
     * false in the app's main process, which initialises the SDK.
     */
    public static boolean isSdkProcess(Context context) {
        return MiscUtils.isCurrentProcessBackground(context);
    }

    /**
     * Initialises the SDK in the app's process and starts the collection service; with
     * ensureStandard the standard collection level is applied once the config is loaded.
     */
    public static void initialize(Context appContext, boolean ensureStandard) throws SdkNotInitialisedException {
        if (appContext == null) {
            throw new SdkNotInitialisedException("No context to initialise the SDK with");
        }
        // Keeps the application context rather than the one passed in, which may be an Activity,
        // so the static field holds no short-lived component.
        context = appContext.getApplicationContext();
        CollectionRoutinesService.startCollection(context, ensureStandard);
    }
}
