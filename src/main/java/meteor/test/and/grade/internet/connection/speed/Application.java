/*
 * Sets up the process-wide application object and starts or prepares the data-collection SDK
 * depending on which process is running. onCreate stores a static instance so getAppContext can
 * return the application context from anywhere. In the SDK's own process with collection enabled,
 * startDataCollection picks the SdkStarter call matching the stored frequency. In the main
 * process, the SDK is initialised instead, and LeakCanary and the analytics tracker are installed
 * unless this is LeakCanary's analyzer process. With collection off, only AppContext.context is
 * set.
 */
package meteor.test.and.grade.internet.connection.speed;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.squareup.leakcanary.LeakCanary;
import com.raltatia.datacollection.credentials.SdkNotInitialisedException;
import com.raltatia.datacollection.SdkStarter;
import com.raltatia.datacollection.AppContext;

import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class Application extends MultiDexApplication {

    private static Application instance;

    @Override public void onCreate() {
        super.onCreate();
        // Stored before anything else, because getAppContext dereferences it.
        instance = this;

        // The SDK process only starts collection or sets the SDK context; LeakCanary and analytics
        // are set up only in the other branch.
        if (AppContext.isSdkProcess(this)) {

            if (AppPreferences.getInstance().isDataCollectionEnabled()){
                startDataCollection(this);
            }else{
                AppContext.context = getApplicationContext();
            }

        } else {
            if (AppPreferences.getInstance().isDataCollectionEnabled()){
                try {
                    AppContext.initialize(this, true);
                } catch (SdkNotInitialisedException e) {
                    Logger.logSection("Meteor.Application", "SdkNotInitialisedException");
                }
            }else {
                AppContext.context = getApplicationContext();
            }

            // Only when LeakCanary.isInAnalyzerProcess reports false for this context are LeakCanary.install(this) and the analytics
            // tracker set up.
            if (!LeakCanary.isInAnalyzerProcess(this)) {
                LeakCanary.install(this);
                AnalyticsTracker.INSTANCE.initialize(this);
            }
        }

    }

    /**
     * Called on start of the SDK's process, and by the settings screen when collection is turned on
     * or its frequency changes.
     */
    public static void startDataCollection(Context context) {
        AppPreferences.DataFrequency dataCollectionFrequency = AppPreferences.getInstance().getDataCollectionFrequency();

        // The stored frequency chooses which SdkStarter call runs; any other value starts
        // nothing.
        switch (dataCollectionFrequency){
            case LOW:
                SdkStarter.startSlowerDataCollection(context);
                break;
            case NORMAL:
                SdkStarter.startStandardDataCollection(context);
                break;
            case HIGH:
                SdkStarter.startFastestDataCollection(context);
                break;
            default:
                break;
        }
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has stored instance.
        return instance.getApplicationContext();
    }
}
