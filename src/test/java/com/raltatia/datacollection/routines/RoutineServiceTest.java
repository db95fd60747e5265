/*
 * Checks how RoutineService starts and stops a measurement from screen broadcasts and alarms. It
 * uses a probe measurement that records the looper it is attached on, the thread name it finishes
 * on, and each listener added. register adds a one-measurement routine named probe and refreshes
 * the routines so its triggers take effect. broadcast and fireOnlyAlarm then idle the main looper,
 * so receivers and alarm handlers run before the asserts. The routine registry is static, so setUp
 * empties it and tearDown removes the probe routine.
 */
package com.raltatia.datacollection.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.config.ScheduleConfig;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementListener;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.Measurement;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.schedules.DataSchedule;
import com.raltatia.datacollection.schedules.DelayedEventTrigger;
import com.raltatia.datacollection.schedules.EventScheduler.Event;
import com.raltatia.datacollection.schedules.FixedDelayTrigger;
import com.raltatia.datacollection.schedules.Schedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RoutineServiceTest {

    /**
     * Records where each run is attached and the thread that ends it.
     */
    public static class Probe extends BaseMeasurement implements Measurement {
        /**
         * Blocking queues let the test wait, with poll timeouts, for events that arrive on the
         * measurement's worker thread.
         */
        final LinkedBlockingQueue<Looper> attached = new LinkedBlockingQueue<Looper>();
        final LinkedBlockingQueue<String> finished = new LinkedBlockingQueue<String>();
        final LinkedBlockingQueue<MeasurementListener> listening = new LinkedBlockingQueue<MeasurementListener>();

        @Override
        public void addListener(MeasurementListener listener) {
            super.addListener(listener);
            listening.add(listener);
        }

        @Override
        public void attach(MeasurementContext context) {
            // Records the looper of the calling thread, which the tests compare with the main
            // looper.
            attached.add(Looper.myLooper());
        }

        @Override
        public void onMeasurementFinished() {
            // The thread name is recorded before the base class handles the end.
            finished.add(Thread.currentThread().getName());
            super.onMeasurementFinished();
        }

        @Override
        public MeasurementType.Type getState() {
            return MeasurementType.Type.EMPTY;
        }

        @Override
        public int getUpdateInterval() {
            return 0;
        }
    }

    /**
     * Ends when the runner takes its record, at once.
     */
    public static class ProgressProbe extends Probe implements ProgressMeasurement {
        /**
         * finish is called from inside getRecord, so a run ends as soon as the runner asks for its
         * record.
         */
        @Override
        public MeasurementResult getRecord() {
            finish();
            return null;
        }
    }

    /**
     * Defaults to a ProgressProbe, so runs end by themselves; the screen session test swaps in a
     * plain Probe that keeps running until screen off.
     */
    private Probe probe = new ProgressProbe();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        AppContext.context = RuntimeEnvironment.getApplication();
        // Routines other tests left in this process's registry.
        ReflectionHelpers.<Map<?, ?>>getStaticField(RoutineService.class, "routines").clear();
        alarms = shadowOf((AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        RoutineService.removeRoutine("probe");
    }

    private void register(Schedule schedule, ScheduleConfig stopConfig) {
        // The alarm tests read the scheduled alarms right after this call, so refreshRoutines is
        // what sets them.
        RoutineService.addRoutine(Routine.builder().setName("probe").addMeasurement(probe, schedule).setStopConfig(stopConfig).build());
        RoutineService.refreshRoutines();
    }

    private static void broadcast(String action) {
        AppContext.context.sendBroadcast(new Intent(action));
        // Broadcast receivers run on the main looper, so it is idled before the test looks at the
        // outcome.
        ShadowLooper.idleMainLooper();
    }

    private static void setScreenOn(boolean on) {
        shadowOf((PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    private void fireOnlyAlarm() {
        // Takes the first scheduled alarm; the tests call this only while one alarm is set.
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void screenSessionRunsOnWorkerFromScreenOnUntilScreenOff() throws Exception {
        // A plain Probe never finishes on its own, so only SCREEN_OFF can end this run.
        probe = new Probe();
        register(DataSchedule.builder().setStartConfig(ScheduleConfig.of(Event.SCREEN_ON)).build(), null);

        broadcast(Intent.ACTION_SCREEN_ON);
        Looper worker = probe.attached.poll(5, TimeUnit.SECONDS);
        assertNotEquals(Looper.getMainLooper(), worker);
        // The routine service listens first, then the runner, which waits for the end from here on.
        probe.listening.poll(5, TimeUnit.SECONDS);
        probe.listening.poll(5, TimeUnit.SECONDS);
        broadcast(Intent.ACTION_SCREEN_ON); // still running: not started twice
        // Posting succeeds only while the worker's looper is still running.
        assertTrue(new Handler(worker).post(() -> { }));

        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(probe.finished.poll(5, TimeUnit.SECONDS) != null);
        // The worker's loop ends (it quits just after the measurement reports its end).
        worker.getThread().join(5000);
        // A quit looper refuses posts, so either the thread has ended or a post to it returns
        // false.
        assertFalse(worker.getThread().isAlive() && new Handler(worker).post(() -> { }));
        // The repeated SCREEN_ON attached nothing a second time.
        assertTrue(probe.attached.isEmpty());

        // A new screen session attaches the probe again.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(probe.attached.poll(5, TimeUnit.SECONDS) != null);
    }

    @Test
    public void periodicAlarmRunsMeasurementWhileConditionsHold() throws Exception {
        setScreenOn(true);
        // A boot trigger with a 1000 ms delay and a 15000 ms repeat, allowed to run only while the
        // screen is on.
        register(new DelayedEventTrigger(Event.DEVICE_BOOT, 1000, 15000).addCondition(Event.SCREEN_ON), null);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm uses elapsed real time: it fires 1000 ms from now and repeats every 15000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 1000, scheduled.get(0).getTriggerAtMs());
        assertEquals(15000, scheduled.get(0).getIntervalMs());

        fireOnlyAlarm();
        Looper worker = probe.attached.poll(5, TimeUnit.SECONDS);
        assertNotEquals(Looper.getMainLooper(), worker);
        // The ProgressProbe ends on a thread named MEASUREMENT_THREAD.
        assertEquals("MEASUREMENT_THREAD", probe.finished.poll(5, TimeUnit.SECONDS));

        setScreenOn(false);
        // The alarm still fires, but with the screen off the condition fails, and no run is
        // attached within 300 ms.
        fireOnlyAlarm();
        assertEquals(null, probe.attached.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopEventCancelsAlarmAndTriggerRestartsIt() {
        setScreenOn(false);
        // Started by SCREEN_ON and stopped by SCREEN_OFF, so with the screen off at registration
        // no alarm is set yet.
        register(new DelayedEventTrigger(Event.SCREEN_ON, 1000, 15000), ScheduleConfig.of(Event.SCREEN_OFF));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, alarms.getScheduledAlarms().size());
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Removing the routine cancels its alarm, and later triggers no longer set it.
        RoutineService.removeRoutine("probe");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void oneShotRunsOnceAndIsNotSetAgain() throws Exception {
        // A one-shot alarm 20000 ms after boot.
        register(new FixedDelayTrigger(Event.DEVICE_BOOT, 20000), null);
        assertEquals(SystemClock.elapsedRealtime() + 20000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());

        fireOnlyAlarm();
        assertTrue(probe.attached.poll(5, TimeUnit.SECONDS) != null);
        // After firing, the alarm is gone, and a refresh does not set it again.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        RoutineService.refreshRoutines();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
