package meteor.test.and.grade.internet.connection.speed.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

import meteor.test.and.grade.internet.connection.speed.R;

/**
 * Enum singleton. initialize must run before startTracking or stopTracking, because those two do
 * not check for a null instance.
 */
public enum AnalyticsTracker {
    INSTANCE;

    private e analyticsInstance;
    private i tracker;

    public void initialize(Context context) {
        analyticsInstance = e.a(context);
        tracker = analyticsInstance.a(R.xml.analytics_tracker);
    }

    public void sendEvent(String category, String action, String label, long dimensionIndex) {
        // Before initialize this only logs, so events sent early are dropped.
        if (tracker == null) {
            Logger.debug("Analytics", "Default analytics tracker == null");
        } else {
            tracker.a(new f.a_2()
                    .a(category)
                    .b(action)
                    .c(label)
                    .a(dimensionIndex)
                    .a());
        }
    }

    public void startTracking(Activity activity) {
        this.analyticsInstance.a(activity);
    }

    public void stopTracking(Activity activity) {
        this.analyticsInstance.c(activity);
    }

    public void sendScreenView(String screenName) {
        if (tracker == null) {
            Logger.debug("Analytics", "Default analytics tracker == null");
        } else {
            tracker.a(screenName);
            tracker.a(new f.d().a());
        }
    }
}
