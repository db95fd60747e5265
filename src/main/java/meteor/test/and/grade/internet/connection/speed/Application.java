package meteor.test.and.grade.internet.connection.speed;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.squareup.leakcanary.LeakCanary;
import com.raltatia.datacollection.credentials.d;
import com.raltatia.datacollection.b_2;
import com.raltatia.datacollection.c_2;

import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

/**
 * Keeps the running instance so getAppContext can be reached without a Context; it is null until
 * onCreate runs.
 */
public class Application extends MultiDexApplication {

    private static Application instance;

    @Override public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, because code run from here or soon after may call
        // getAppContext.
        instance = this;

        if (c_2.a(this)) {

            if (AppPreferences.getInstance().isDataCollectionEnabled()){
                AppPreferences.DataFrequency dataCollectionFrequency = AppPreferences.getInstance().getDataCollectionFrequency();

                // The stored frequency chooses which b_2 call runs; any other value starts
                // nothing.
                switch (dataCollectionFrequency){
                    case LOW:
                        b_2.c(this);
                        break;
                    case NORMAL:
                        b_2.d(this);
                        break;
                    case HIGH:
                        b_2.f(this);
                        break;
                    default:
                        break;
                }
            }else{
                c_2.a = getApplicationContext();
            }

        } else {
            if (AppPreferences.getInstance().isDataCollectionEnabled()){
                try {
                    c_2.a(this, true);
                } catch (d e) {
                    Logger.logSection("Meteor.Application", "SdkNotInitialisedException");
                }
            }else {
                c_2.a = getApplicationContext();
            }

            // Only when LeakCanary.isInAnalyzerProcess reports false for this context are LeakCanary.install(this) and the analytics
            // tracker set up.
            if (!LeakCanary.isInAnalyzerProcess((Context) this)) {
                LeakCanary.install(this);
                AnalyticsTracker.INSTANCE.init(this);
            }
        }

    }

    /**
     * Throws NullPointerException if called before onCreate has stored the instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
