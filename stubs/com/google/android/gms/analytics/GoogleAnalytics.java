// A plain stand-in for the Play-services class GoogleAnalytics, because the analytics
// implementation library is not served; it hands out trackers that keep the hits they are sent.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracker configuration is not read, so every tracker starts empty.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * Trackers here have no automatic activity tracking, so starting an activity sends nothing.
     */
    public void reportActivityStart(Activity activity) {
    }

    /**
     * Trackers here have no automatic activity tracking, so stopping an activity sends nothing.
     */
    public void reportActivityStop(Activity activity) {
    }
}
