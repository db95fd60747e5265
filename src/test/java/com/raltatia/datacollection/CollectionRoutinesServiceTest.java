package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.raltatia.datacollection.CollectionRoutinesService.CollectionMode;
import com.raltatia.datacollection.helpers.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.checks.LocationMeasurement;
import com.raltatia.datacollection.measurements.tables.MeasurementDatabase;
import com.raltatia.datacollection.measurements.video.VideoResolverTest;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.DelayedEventTrigger;
import com.raltatia.datacollection.schedules.EventScheduler;
import com.raltatia.datacollection.schedules.EventScheduler.Event;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;
import com.raltatia.datacollection.sending.BaseSender;
import com.raltatia.datacollection.sending.SendStatsDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import standin.StandInServer;
import standin.StandInSetup;
import standin.VideoPlayback;

@RunWith(RobolectricTestRunner.class)
public class CollectionRoutinesServiceTest {

    private static final List<String> ALL = Arrays.asList("screen_session", "calls", "power_session", "cells", "in_call",
            "wifi", "speeds", "location", "speeds_oneshot", "speeds_wifi", "daily");

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private CollectionRoutinesService service;
    private ShadowAlarmManager alarms;
    private StandInServer server;

    @Before
    public void setUp() {
        // Routines other tests left in this process's registry.
        ReflectionHelpers.<Map<?, ?>>getStaticField(RoutineService.class, "routines").clear();
        // Tasks (the config download, the send cycle) run at once on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(CollectionRoutinesService.class).create().get();
        alarms = shadowOf((AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        service.applyCollectionMode(CollectionMode.TURN_OFF_DATA_COLLECTION);
        StandInSetup.dropConfig(AppContext.context);
        if (server != null) {
            server.stop();
        }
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

    /**
     * Starts the SDK as the app does: the Application starts the service, which applies the
     * standard level once the config download has stopped at the credentials gate. The device has
     * a fresh GPS fix, which the app may read.
     */
    private Location startAsTheAppWithALocationFix() {
        ReflectionHelpers.setStaticField(MeasurementDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(SendStatsDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkInfoProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationMeasurement.class, "apiClient", null);
        ReflectionHelpers.setStaticField(LocationMeasurement.class, "lastSaveTime", 0L);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.raltatia.datacollection.sending.SendAllRunner$SendAllTask"), "isSending", false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        AppPreferences.getInstance().setDataCollectionEnabled(true);
        app.onCreate();
        service = Robolectric.buildService(CollectionRoutinesService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return fix;
    }

    private void fireAlarm(String routine) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (routine.equals(shadowOf(alarm.operation).getSavedIntent().getData().getSchemeSpecificPart())) {
                alarms.fireAlarm(alarm);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The rows of the table, once it has some (the player's events run on the main looper), at
     * the first row.
     */
    private static Cursor awaitRows(String table) throws Exception {
        assertTrue(table, StandInSetup.await(() -> {
            ShadowLooper.idleMainLooper();
            try (Cursor rows = MeasurementDatabase.getInstance().query(table)) {
                return rows.getCount() > 0;
            }
        }, 20000));
        Cursor rows = MeasurementDatabase.getInstance().query(table);
        rows.moveToFirst();
        return rows;
    }

    @Test
    public void cellsAlarmTakesTheLocationFixForTheCellRowAndKeepsItAsRecent() throws Exception {
        Location fix = startAsTheAppWithALocationFix();

        fireAlarm("cells");

        Cursor cell = awaitRows("cell");
        assertEquals(fix.getLatitude(), cell.getDouble(cell.getColumnIndex("LATITUDE")), 1e-9);
        assertEquals(fix.getLongitude(), cell.getDouble(cell.getColumnIndex("LONGITUDE")), 1e-9);
        assertTrue(new EventScheduler().isEventEnabled(Event.HAS_RECENT_LOCATION));
        // the new place is a significant change: the wifi routine runs
        awaitRows("core_x_wifiscan");
    }

    @Test
    public void speedsAlarmKeepsTheSpeedTestAgainstTheServerAsARow() throws Exception {
        server = new StandInServer().start();
        StandInSetup.pointSpeedTestAt(app, server.getUrl());
        Location fix = startAsTheAppWithALocationFix();
        fireAlarm("cells");
        awaitRows("cell");

        // the active network is the mobile one (Wi-Fi off), as the routine's conditions want
        fireAlarm("speeds");

        Cursor speed = awaitRows("speed");
        assertEquals(1, speed.getCount());
        assertEquals(3, speed.getInt(speed.getColumnIndex("SP_HTTP_LAT_0_NR")));
        long downloaded = speed.getLong(speed.getColumnIndex("SP_DL_SIZE"));
        assertTrue(downloaded > 0 && downloaded <= server.getBytesSent());
        assertTrue(speed.getLong(speed.getColumnIndex("SP_DL_SPEED_TRIMMED")) > 0);
        assertTrue(speed.getLong(speed.getColumnIndex("SP_UL_SPEED_TRIMMED_BUFF")) > 0);
        assertEquals(fix.getLatitude(), speed.getDouble(speed.getColumnIndex("LATITUDE")), 1e-9);
    }

    @Test
    @Config(shadows = {VideoPlayback.ReceivedBytes.class, VideoPlayback.ReleasingPlayer.class})
    public void videoTestAfterTheSpeedTestIsKeptAndTheSendCycleKeepsBothTablesAtTheGate() throws Exception {
        server = VideoResolverTest.serveVideoSites();
        String url = server.getUrl() + "/videoplayback?id=clip1&itag=22&quality=hd720&type=video/mp4";
        VideoPlayback.play(url, 3000, 1000, 500);
        StandInSetup.pointSpeedTestAt(app, server.getUrl(), "\"background\":{\"video_probability_post_speed\":100},"
                + "\"video\":{\"tests\":[{\"probability\":100,\"routine\":\"youtube\",\"resource\":\"clip1\",\"quality\":\"HD_720\"}]},");
        startAsTheAppWithALocationFix();
        fireAlarm("cells");
        awaitRows("cell");
        fireAlarm("speeds");

        Cursor video = awaitRows("video");
        assertEquals(1, video.getCount());
        assertEquals(url, video.getString(video.getColumnIndex("READY_URL")));
        assertEquals(3000, video.getLong(video.getColumnIndex("VIDEO_DURATION")));
        assertEquals(1, video.getLong(video.getColumnIndex("STALLING_COUNT")));
        assertEquals(2, video.getInt(video.getColumnIndex("VIDEO_RESOLUTION")));

        // the send cycle reads both tables (each copied to a CSV file as it is read), and without
        // credentials nothing is sent: the rows stay
        app.getSharedPreferences("oscontribution", 0).edit().putBoolean("autoExport", true).commit();
        fireAlarm("daily");
        List<String> files = Arrays.asList(new File(app.getExternalFilesDir(null),
                app.getString(AppResources.string.app_directory_name)).list());
        assertTrue(files.toString(), files.stream().anyMatch(name -> name.startsWith("speed_")));
        assertTrue(files.toString(), files.stream().anyMatch(name -> name.startsWith("video_")));
        SendStatsDatabase stats = SendStatsDatabase.getInstance();
        assertTrue(stats.getLastAttemptTime(BaseSender.SendMode.STANDARD) > 0);
        assertEquals(0, stats.getLastSendTime(BaseSender.SendMode.STANDARD));
        assertEquals(1, awaitRows("speed").getCount());
        assertEquals(1, awaitRows("video").getCount());
    }
}
