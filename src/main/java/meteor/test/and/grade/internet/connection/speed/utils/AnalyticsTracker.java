/*
 * Holds one process-wide analytics tracker, built by initialize from an XML configuration, and
 * sends screen views and events through it. While the tracker is unset, the send methods log and
 * drop their hits. startTracking and stopTracking use the analytics instance directly, so
 * initialize has to run before them.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import meteor.test.and.grade.internet.connection.speed.R;

public enum AnalyticsTracker {
    INSTANCE;

    private GoogleAnalytics analyticsInstance;
    private Tracker tracker;

    public void initialize(Context context) {
        analyticsInstance = GoogleAnalytics.getInstance(context);
        // Calling initialize again replaces the tracker with a new one built from the same
        // configuration.
        tracker = analyticsInstance.newTracker(R.xml.analytics_tracker);
    }

    public void sendEvent(String category, String action, String label, long value) {
        if (tracker == null) {
            Logger.debug("Analytics", "Default analytics tracker == null");
        } else {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    /**
     * Reports the activity start, then records a screen view named after the activity's simple
     * class name.
     */
    public void startTracking(Activity activity) {
        this.analyticsInstance.reportActivityStart(activity);
        sendScreenView(activity.getClass().getSimpleName());
    }

    public void stopTracking(Activity activity) {
        this.analyticsInstance.reportActivityStop(activity);
    }

    public void sendScreenView(String screenName) {
        if (tracker == null) {
            Logger.debug("Analytics", "Default analytics tracker == null");
        } else {
            // The screen name is stored on the tracker, so it also applies to hits sent after this
            // one.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
