/*
 * Drives the general settings screen and checks each choice where it takes effect: the collection
 * service, the alarm manager, manifest receivers, the main screen's swipe handling and the theme
 * of the next activity. Clicks send service requests, and runCollectionService replays them into a
 * real CollectionRoutinesService synchronously, so results can be asserted right after. A Before
 * hook empties the static routine registry as on a fresh install. An After hook closes singleton
 * dialogs left open by building the main screen. Screens that read settings on creation are built
 * again after each change so they show what was stored.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltatia.datacollection.CollectionRoutinesService;
import com.raltatia.datacollection.CollectionRoutinesServiceTest;
import com.raltatia.datacollection.measurements.accounting.DeviceInfo;
import com.raltatia.datacollection.routines.RoutineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralActivityTest {

    /** The main screen's welcome dialog would stay open in the mascot singleton for later tests. */
    @After
    public void closeMascotDialogs() {
        DialogManager.getInstance().dismiss();
    }

    /** As on a fresh install, no routine is kept from an earlier test. */
    @Before
    public void clearRoutines() {
        // The routines map is static, so without clearing it, entries registered by one test would
        // still be there in the next test run in the same JVM.
        ReflectionHelpers.<Map<?, ?>>getStaticField(RoutineService.class, "routines").clear();
    }

    /** Runs the collection service on each request the app sent it, as the system would. */
    private static void runCollectionService() {
        // Async tasks run inline on the calling thread, so a request's work is done by the time
        // onStartCommand returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CollectionRoutinesService service = Robolectric.buildService(CollectionRoutinesService.class).create().get();
        // Drains every service intent the app started, oldest first; getNextStartedService removes
        // each one and the loop ends on null. Each intent is passed with flags 0 and start id 1.
        for (Intent sent; (sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.onStartCommand(sent, 0, 1);
        }
        // Idling the main looper runs whatever the service posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** The frequency choice at DataFrequency value 0 (low), 1 (normal) or 2 (high). */
    private static View frequency(Activity settings, int value) {
        // Relies on the radio buttons being ordered by value in the group, so the child index
        // equals the DataFrequency value.
        return ((RadioGroup) settings.findViewById(R.id.radioGroupDataFrequencies)).getChildAt(value);
    }

    private static int scheduledAlarms() {
        Context app = RuntimeEnvironment.getApplication();
        // Counts the alarms currently scheduled through the app's AlarmManager, as Robolectric
        // records them.
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /**
     * Counts manifest receivers whose state is explicitly ENABLED; a receiver left at the DEFAULT
     * state is not counted, even if its manifest entry enables it.
     */
    private static int enabledReceivers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        int enabled = 0;
        for (ActivityInfo receiver : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
            if (packageManager.getComponentEnabledSetting(new ComponentName(app, receiver.name))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                enabled++;
            }
        }
        return enabled;
    }

    @Test
    public void onAFreshInstallDataCollectionIsOffAndChoosingAFrequencyAloneStartsNothing() {
        Activity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        assertFalse(((CompoundButton) settings.findViewById(R.id.swDataCollection)).isChecked());

        // With the switch off, choosing high sends nothing that registers a routine.
        frequency(settings, 2).performClick();
        runCollectionService();
        assertTrue(CollectionRoutinesServiceTest.registered().isEmpty());
    }

    @Test
    public void turnedOnAtHighTheFastestLevelIsAppliedAndChoosingLowAppliesTheSlowerLevel() {
        Activity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        // The frequency is chosen before the switch is turned on, so collection starts at the
        // stored high choice.
        frequency(settings, 2).performClick();
        settings.findViewById(R.id.swDataCollection).performClick();
        runCollectionService();
        // Worked: high maps to the FASTEST level, with 9 routines registered and 4 alarms
        // scheduled.
        assertEquals(CollectionRoutinesService.CollectionLevel.FASTEST.code, DeviceInfo.getDataCollectionLevel());
        assertEquals(9, CollectionRoutinesServiceTest.registered().size());
        assertEquals(4, scheduledAlarms());

        // Switching to low while collection is on moves the level to SLOWER, and the registry then
        // holds no routines.
        frequency(settings, 0).performClick();
        runCollectionService();
        assertEquals(CollectionRoutinesService.CollectionLevel.SLOWER.code, DeviceInfo.getDataCollectionLevel());
        assertTrue(CollectionRoutinesServiceTest.registered().isEmpty());
    }

    @Test
    public void turningItOffRemovesEveryRoutineAlarmAndReceiverAndTheNextStartStartsNothing() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        View dataCollection = settings.findViewById(R.id.swDataCollection);
        dataCollection.performClick();
        runCollectionService();
        // Turning collection on must explicitly enable at least one receiver, so the later count
        // of 0 shows a real change.
        assertTrue(enabledReceivers() > 0);

        dataCollection.performClick();
        runCollectionService();
        assertTrue(CollectionRoutinesServiceTest.registered().isEmpty());
        assertEquals(0, scheduledAlarms());
        assertEquals(0, enabledReceivers());
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Calling onCreate again stands in for the next process start; with collection off, it
        // must start no service.
        app.onCreate();
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    private static int awesomeColor(android.content.res.Resources.Theme theme) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value, so data holds the colour itself.
        theme.resolveAttribute(R.attr.speed_awesome, value, true);
        return value.data;
    }

    /** Whether the main screen's tab pager takes a drag and its menu drawer opens by swiping. */
    private static boolean[] mainScreenSwipes() {
        // Built fresh on each call, so the main screen reads the swipe settings as saved at that
        // moment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The speed tab's intro keeps the bars, and so the swiping, off for up to 3.7 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        View pager = main.findViewById(R.id.viewPager);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        // An ACTION_DOWN at (10, 10) returns true only if the pager takes touches; the drawer
        // counts as swipeable when its start edge is unlocked.
        return new boolean[] {
                pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)),
                drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED};
    }

    @Test
    public void swipeSettingsAreSavedAndTakeEffectOnTheMainScreen() {
        // Both kinds of swiping are off before any setting is touched.
        assertArrayEquals(new boolean[] {false, false}, mainScreenSwipes());
        Activity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();

        // Clicking the title row toggles the tab-swipe setting just as its switch would; the menu
        // setting is toggled through its switch.
        settings.findViewById(R.id.tvSwipeBetweenTabsTitle).performClick();
        settings.findViewById(R.id.swSwipeToOpenMenu).performClick();

        assertArrayEquals(new boolean[] {true, true}, mainScreenSwipes());
    }

    @Test
    public void eachColourBlindVariantIsAppliedAndTurningTheModeOffRestoresTheNormalTheme() {
        int[] buttons = {R.id.rbRedBlind, R.id.rbBlueBlind, R.id.rbGreenBlind, R.id.rbMonoBlind};
        int[] styles = {R.style.AppTheme_ColorBlind_Red, R.style.AppTheme_ColorBlind_Blue,
                R.style.AppTheme_ColorBlind_Green, R.style.AppTheme_ColorBlind_Monochrome};
        Activity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        View radioLayout = settings.findViewById(R.id.layoutColorBlindRadioGroup);
        assertEquals(View.GONE, radioLayout.getVisibility());

        // The variant radio group appears only while colour-blind mode is on.
        settings.findViewById(R.id.swColourBlindMode).performClick();
        assertEquals(View.VISIBLE, radioLayout.getVisibility());
        int normal = awesomeColor(RuntimeEnvironment.getApplication().getResources().newTheme());
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            // Builds the theme the variant's style gives, so its resolved speed_awesome colour can
            // be compared with that of the new screen.
            android.content.res.Resources.Theme expected = RuntimeEnvironment.getApplication().getResources().newTheme();
            expected.applyStyle(styles[i], true);
            // The next screen opened is inflated under the chosen variant.
            Activity next = Robolectric.buildActivity(SettingsMeteoricExperienceActivity.class).setup().get();
            assertEquals(awesomeColor(expected), awesomeColor(next.getTheme()));
        }

        settings.findViewById(R.id.swColourBlindMode).performClick();
        assertEquals(View.GONE, radioLayout.getVisibility());
        // With the mode off, the new screen must resolve the same colour as plain AppTheme.
        android.content.res.Resources.Theme appTheme = RuntimeEnvironment.getApplication().getResources().newTheme();
        appTheme.applyStyle(R.style.AppTheme, true);
        Activity next = Robolectric.buildActivity(SettingsMeteoricExperienceActivity.class).setup().get();
        assertEquals(awesomeColor(appTheme), awesomeColor(next.getTheme()));
        // Turned on again, the stored variant comes back.
        settings.findViewById(R.id.swColourBlindMode).performClick();
        // Monochrome was the last variant chosen in the loop, so it must be the one checked again.
        assertEquals(R.id.rbMonoBlind, ((android.widget.RadioGroup) settings.findViewById(R.id.radioGroupColorModes)).getCheckedRadioButtonId());
    }

    @Test
    public void permissionStatusOpensAppSettingsAndIsReadAgainOnReturn() {
        // Only fine location is granted, so phone-state reading shows as off.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SettingsGeneralActivity> controller = Robolectric.buildActivity(SettingsGeneralActivity.class).setup();
        SettingsGeneralActivity activity = controller.get();
        TextView location = (TextView) activity.findViewById(R.id.tvLocationStatus);
        TextView phoneState = (TextView) activity.findViewById(R.id.tvPhoneStateStatus);
        assertEquals(activity.getString(R.string.location_access_is_on), location.getText().toString());
        assertEquals(activity.getString(R.string.phone_status_reading_is_off), phoneState.getText().toString());

        activity.findViewById(R.id.btChangeLocationPermission).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult opened = shadow.getNextStartedActivityForResult();
        // The button opens the system app details page for this package, started for a result with
        // request code 100.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.intent.getDataString());
        assertEquals(100, opened.requestCode);

        // The user denies location in system settings and comes back.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is RESULT_CANCELED, yet the status text updates, so the screen checks
        // permissions again on any return, not only on success.
        shadow.receiveResult(opened.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(activity.getString(R.string.location_access_is_off), location.getText().toString());
    }
}
