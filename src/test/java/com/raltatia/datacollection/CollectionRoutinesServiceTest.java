package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.CollectionRoutinesService.CollectionMode;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.DelayedEventTrigger;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInSetup;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CollectionRoutinesServiceTest {

    private static final List<String> ALL = Arrays.asList("screen_session", "calls", "power_session", "cells", "in_call",
            "wifi", "speeds", "location", "speeds_oneshot", "speeds_wifi", "daily");

    private CollectionRoutinesService service;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Routines other tests left in this process's registry.
        ReflectionHelpers.<Map<?, ?>>getStaticField(RoutineService.class, "routines").clear();
        service = Robolectric.buildService(CollectionRoutinesService.class).create().get();
        alarms = shadowOf((AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        service.applyCollectionMode(CollectionMode.TURN_OFF_DATA_COLLECTION);
        StandInSetup.dropConfig(AppContext.context);
    }

    public static List<String> registered() {
        List<String> names = new ArrayList<String>();
        for (String name : ALL) {
            if (RoutineService.getRoutine(name) != null) {
                names.add(name);
            }
        }
        return names;
    }

    private static long[] cellTimings() {
        DelayedEventTrigger trigger = (DelayedEventTrigger) RoutineService.getRoutine("cells").getSchedules().get(0);
        return new long[]{trigger.getInterval(), trigger.getOffset()};
    }

    @Test
    public void eachLevelRegistersItsRoutinesAndTimings() {
        // As SdkStarter starts it: the mode is applied once the config download has ended (here
        // at the credentials gate).
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service.onStartCommand(new Intent(AppContext.context, CollectionRoutinesService.class)
                .putExtra("collection_routine_method", CollectionMode.START_STANDARD_DATA_COLLECTION), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("screen_session", "calls", "power_session", "cells", "in_call", "wifi", "speeds",
                "speeds_wifi", "daily"), registered());
        assertTrue(Arrays.equals(new long[]{1000, 15000}, cellTimings()));
        // speeds, speeds_wifi and daily start on DEVICE_BOOT, cells on SCREEN_ON (the screen is on).
        assertEquals(4, alarms.getScheduledAlarms().size());

        service.applyCollectionMode(CollectionMode.START_FASTER_DATA_COLLECTION);
        assertTrue(Arrays.equals(new long[]{1000, 7500}, cellTimings()));
        service.applyCollectionMode(CollectionMode.START_FASTEST_DATA_COLLECTION);
        assertTrue(Arrays.equals(new long[]{1000, 3000}, cellTimings()));

        service.applyCollectionMode(CollectionMode.START_SLOWER_DATA_COLLECTION);
        assertTrue(registered().isEmpty());
    }

    @Test
    public void turnOffRemovesEveryRoutineAndAlarm() throws Exception {
        StandInSetup.writeConfig(AppContext.context,
                "{\"content\":{\"metaId\":7,\"config\":{\"background\":{\"core_enabled\":false,\"speed_oneshot_enabled\":true}}}}");

        service.applyCollectionMode(CollectionMode.START_STANDARD_DATA_COLLECTION);
        assertEquals(Arrays.asList("speeds", "location", "speeds_oneshot", "speeds_wifi", "daily"), registered());
        assertEquals(5, alarms.getScheduledAlarms().size());

        service.applyCollectionMode(CollectionMode.TURN_OFF_DATA_COLLECTION);
        assertTrue(registered().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, AppContext.context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(AppContext.context, BootReceiver.class)));
    }
}
