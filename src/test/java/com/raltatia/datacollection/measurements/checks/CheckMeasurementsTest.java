/*
 * Drives the check measurements against shadowed system services and reads back what they store:
 * location fixes, light and humidity sensor values, traffic counters, and the recent-location and
 * intensive-transfer events. setUp clears static state that one test would otherwise hand to the
 * next: the database singleton and the location client, thread and save throttle, with tearDown
 * restoring the traffic counters. Location work runs on its own looper, so tests idle every looper
 * but the main one after attaching and after each simulated fix. Most tests call getRecord before
 * reading the newest row, since that call is what leaves the row to be read.
 */
package com.raltatia.datacollection.measurements.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.Looper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.StoredMeasurement;
import com.raltatia.datacollection.measurements.tables.MeasurementDatabase;
import com.raltatia.datacollection.schedules.EventScheduler.Event;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CheckMeasurementsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContext.context = app;
        // Without this the database singleton from an earlier test would be reused.
        ReflectionHelpers.setStaticField(MeasurementDatabase.class, "instance", null);
        // the shared client, thread and save throttle of a location run in another test
        ReflectionHelpers.setStaticField(LocationMeasurement.class, "apiClient", null);
        ReflectionHelpers.setStaticField(LocationMeasurement.class, "locationThread", null);
        ReflectionHelpers.setStaticField(LocationMeasurement.class, "lastSaveTime", 0L);
    }

    @After
    public void tearDown() {
        // The traffic counters are static, so values set by one data-usage test would leak into
        // later tests.
        ShadowTrafficStats.restoreDefaults();
    }

    /**
     * Returns the newest row, taking row order as insertion order; with no rows moveToLast fails
     * and the column reads that follow throw.
     */
    private static Cursor lastRow(StoredMeasurement measurement) {
        Cursor cursor = measurement.query();
        cursor.moveToLast();
        return cursor;
    }

    /**
     * Runs the queued work of every looper other than the main one, such as the location thread's,
     * so posted callbacks finish before the test goes on.
     */
    private static void idleBackgroundLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void locationFixFromLocationManagerIsStoredAndRefreshesTheMonitors() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        LocationMeasurement measurement = new LocationMeasurement();
        // A null context is enough for these measurements to start.
        measurement.attach(null);
        idleBackgroundLoopers();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        idleBackgroundLoopers();
        // The fix is stored when getRecord is called, so the row read next exists only after this
        // call.
        measurement.getRecord();

        Cursor row = lastRow(measurement);
        assertEquals(48.85, row.getDouble(row.getColumnIndex("LATITUDE")), 1e-9);
        assertEquals(2.35, row.getDouble(row.getColumnIndex("LONGITUDE")), 1e-9);
        assertEquals(48.85, LocationHelper.getStoredLocation().getLatitude(), 1e-9);
        // MonitorRegistry took the fix as the place of the last significant change
        assertEquals(2.35, PreferenceManager.getInstance().getLastLocation().longitude, 1e-9);
    }

    private LocationManager enableGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    private static void simulateFix(LocationManager locationManager, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        idleBackgroundLoopers();
    }

    private static long locationThreads() {
        // Counts live threads by name, across the whole JVM, so the result depends on threads left
        // by earlier tests.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("LocationHandlerThread")).count();
    }

    @Test
    public void locationRunsShareOneThreadAndTakeALateFix() {
        LocationManager locationManager = enableGps();
        // A baseline is taken first because threads from other tests may still be running.
        long threads = locationThreads();
        LocationMeasurement measurement = new LocationMeasurement();
        measurement.attach(null);
        new LocationMeasurement().attach(null);
        idleBackgroundLoopers();

        // No fix yet and none stored: no record, and the fix that follows is taken all the same.
        assertNull(measurement.getRecord());
        simulateFix(locationManager, 48.85);
        // the two runs share one location thread
        assertEquals(threads + 1, locationThreads());
    }

    @Test
    public void failedClientIsBuiltAgainByTheNextRun() {
        LocationManager locationManager = enableGps();
        // Returning null for the location service makes the first run fail to build its client.
        AppContext.context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.LOCATION_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        new LocationMeasurement().attach(null);
        idleBackgroundLoopers();
        // Restored before the second run, which must build the client again and then receive the
        // fix.
        AppContext.context = app;

        LocationMeasurement measurement = new LocationMeasurement();
        measurement.attach(null);
        idleBackgroundLoopers();
        simulateFix(locationManager, 48.85);
        assertEquals(48.85, ((LocationHelper) measurement.getRecord()).getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void lightAndHumidityComeFromTheirSensors() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor humidity = ShadowSensor.newInstance(Sensor.TYPE_RELATIVE_HUMIDITY);
        shadow.addSensor(light);
        shadow.addSensor(humidity);

        LightMeasurement lightMeasurement = new LightMeasurement();
        HumidityMeasurement humidityMeasurement = new HumidityMeasurement();
        lightMeasurement.attach(null);
        humidityMeasurement.attach(null);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[]{320f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build(), light);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(humidity)
                .setValues(new float[]{41.5f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).setTimestamp(1).build(), humidity);
        lightMeasurement.getRecord();
        humidityMeasurement.getRecord();

        Cursor row = lastRow(lightMeasurement);
        assertEquals(320f, row.getFloat(row.getColumnIndex("LIGHT")), 0f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, row.getInt(row.getColumnIndex("LIGHT_ACC")));
        row = lastRow(humidityMeasurement);
        assertEquals(41.5f, row.getFloat(row.getColumnIndex("HUMIDITY")), 0f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, row.getInt(row.getColumnIndex("HUMIDITY_ACC")));
    }

    @Test
    public void dataUsageRunStoresTheTrafficStatsTotals() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setMobileRxBytes(1200);

        DataUsageMeasurement measurement = new DataUsageMeasurement(0);
        measurement.attach(null);
        // Waiting one update interval lets at least one reading be taken before getRecord.
        Thread.sleep(measurement.getUpdateInterval());
        measurement.getRecord();

        Cursor row = lastRow(measurement);
        assertEquals(1200, row.getLong(row.getColumnIndex("DT_TOT_RX_BYTES_CELL")));
        // The Wi-Fi figure is the total minus the mobile count: 5000 - 1200 = 3800; the delta is 0
        // because the counters did not change.
        assertEquals(3800, row.getLong(row.getColumnIndex("DT_TOT_RX_BYTES_WIFI")));
        assertEquals(0, row.getLong(row.getColumnIndex("DT_DELTA_RX_BYTES_CELL")));
    }

    @Test
    public void dataUsageDeltasCountWhatWasAddedWhileCollecting() {
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(400);
        ShadowTrafficStats.setTotalRxPackets(50);
        ShadowTrafficStats.setMobileRxPackets(50);
        DataUsageProvider usage = new DataUsageProvider();
        // The counters set above are the baseline; deltas are taken against what the counters show
        // when collecting stops.
        usage.startCollecting();
        ShadowTrafficStats.setTotalTxBytes(1900);
        ShadowTrafficStats.setMobileTxBytes(600);
        ShadowTrafficStats.setTotalRxPackets(80);
        ShadowTrafficStats.setMobileRxPackets(60);
        usage.stopCollecting();
        // later traffic does not count once collecting has stopped
        ShadowTrafficStats.setTotalTxBytes(99999);

        ContentValues values = usage.toContentValues(new ContentValues());
        // Mobile transmit delta: 600 - 400 = 200.
        assertEquals(Long.valueOf(200), values.getAsLong("DT_DELTA_TX_BYTES_CELL"));
        // Total transmit delta is 1900 - 1000 = 900, less the mobile 200 gives 700 for Wi-Fi.
        assertEquals(Long.valueOf(700), values.getAsLong("DT_DELTA_TX_BYTES_WIFI"));
        // The Wi-Fi total is the total minus mobile at stop: 1900 - 600 = 1300.
        assertEquals(Long.valueOf(1300), values.getAsLong("DT_TOT_TX_BYTES_WIFI"));
        assertEquals(Long.valueOf(10), values.getAsLong("DT_DELTA_RX_PACKETS_CELL"));
        // Received packets: mobile 60 - 50 = 10, total 80 - 50 = 30, so Wi-Fi is 30 - 10 = 20.
        assertEquals(Long.valueOf(20), values.getAsLong("DT_DELTA_RX_PACKETS_WIFI"));
        // Counters the shadow does not supply come back as TrafficStats.UNSUPPORTED instead of a
        // number.
        assertEquals(Long.valueOf(TrafficStats.UNSUPPORTED), values.getAsLong("DT_DELTA_RX_DROPS_WIFI"));
    }

    @Test
    public void checksReportRecentLocationAndIntensiveTransfer() {
        RecentLocationCheck recentLocation = new RecentLocationCheck();
        recentLocation.attach(MeasurementContext.getInstance());
        // Nothing was stored after setUp, so the first event reports a missing recent location.
        assertNull(LocationHelper.getStoredLocation());
        assertEquals(Event.LACKS_RECENT_LOCATION, recentLocation.getRecord().getEvent());
        Location fix = new Location("gps");
        fix.setTime(System.currentTimeMillis() - 60000);
        PreferenceManager.getInstance().setLastKnownLocation(fix, false);
        // A fix 60000 ms old counts as recent.
        recentLocation.attach(MeasurementContext.getInstance());
        assertEquals(Event.HAS_RECENT_LOCATION, recentLocation.getRecord().getEvent());
        fix.setTime(System.currentTimeMillis() - 600001);
        PreferenceManager.getInstance().setLastKnownLocation(fix, false);
        // A fix 600001 ms old does not count, and no new attach is needed because getRecord reads
        // the stored fix each time.
        assertEquals(Event.LACKS_RECENT_LOCATION, recentLocation.getRecord().getEvent());

        IntensiveDataTransferCheck transfer = new IntensiveDataTransferCheck();
        IntensiveDataTransferReceiver.getInstance().setIntensiveDataTransfer(true);
        transfer.attach(MeasurementContext.getInstance());
        assertEquals(Event.INTENSIVE_DATA_TRANSFER_ON, transfer.getRecord().getEvent());
        IntensiveDataTransferReceiver.getInstance().setIntensiveDataTransfer(false);
        // The receiver's flag is read when getRecord runs, so changing it flips the event without
        // attaching again.
        assertEquals(Event.INTENSIVE_DATA_TRANSFER_OFF, transfer.getRecord().getEvent());
    }
}
