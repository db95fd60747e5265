/*
 * Checks how the app's Application class starts data collection from onCreate in each process. In
 * the main process it starts CollectionRoutinesService with the standard routine. Running that
 * service with AsyncTasks made synchronous then applies the standard collection level. In the
 * process the manifest gives the service and receivers, the saved frequency picks the routine
 * instead.
 */
package meteor.test.and.grade.internet.connection.speed;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.CollectionRoutinesService;
import com.raltatia.datacollection.measurements.accounting.DeviceInfo;

import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void mainProcessInitialisesTheSdkAndTheStandardLevelIsApplied() {
        // Application here is this package's class and not android.app.Application, so the cast
        // fails if Robolectric built another one.
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The preference is set before onCreate so that the onCreate call sees it.
        AppPreferences.getInstance().setDataCollectionEnabled(true);
        app.onCreate();

        // The shadow keeps the intents passed to startService. The first one must name the
        // collection service and carry the routine as a serializable extra, compared here by its
        // toString.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(CollectionRoutinesService.class.getName(), started.getComponent().getClassName());
        assertEquals("START_STANDARD_DATA_COLLECTION", started.getSerializableExtra("collection_routine_method").toString());

        // Without credentials the config download fails, and the mode is applied with the bundled config.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // create and then startCommand, with flags 0 and start id 1, run the service on the intent
        // that onCreate sent.
        Robolectric.buildService(CollectionRoutinesService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(CollectionRoutinesService.CollectionLevel.STANDARD.code, DeviceInfo.getDataCollectionLevel());
    }

    @Test
    public void sdkProcessStartsCollectionAtTheSavedFrequency() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // This process is named as the manifest names the collection service's and receivers'.
        String sdkProcess = app.getPackageManager()
                .getServiceInfo(new ComponentName(app, CollectionRoutinesService.class), 0).processName;
        // Every receiver in the package info must share the service's process name, so one process
        // check covers all of them.
        for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
            assertEquals(sdkProcess, receiver.processName);
        }
        // Listing a running process with that name and this test's pid makes the app find itself
        // in the collection process.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                sdkProcess, android.os.Process.myPid(), null);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        AppPreferences.getInstance().setDataCollectionEnabled(true);
        AppPreferences.getInstance().setDataCollectionFrequency(AppPreferences.DataFrequency.HIGH);
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        // Drops services already recorded, so the next one read comes from the onCreate below.
        shadowApp.clearStartedServices();

        app.onCreate();

        // HIGH frequency must map to the fastest routine.
        assertEquals("START_FASTEST_DATA_COLLECTION",
                shadowApp.getNextStartedService().getSerializableExtra("collection_routine_method").toString());
    }
}
