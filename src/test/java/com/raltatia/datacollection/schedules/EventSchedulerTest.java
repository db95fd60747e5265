/*
 * Drives EventScheduler under Robolectric against the shadowed alarm, package and power services.
 * It checks that starting an event registers what it needs and cancelling removes it, that a
 * manifest receiver is enabled only while its event runs, and that isEventEnabled follows the
 * device state. setUp stores the Robolectric application in the static AppContext.context before
 * each test, and every service shadow read here is taken from that context. JUnit makes a new
 * instance of the class for each test method, so each test gets its own scheduler.
 */
package com.raltatia.datacollection.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.schedules.EventScheduler.Event;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventSchedulerTest {

    private final EventScheduler scheduler = new EventScheduler();

    @Before
    public void setUp() {
        AppContext.context = RuntimeEnvironment.getApplication();
    }

    /**
     * Each kind of event starts and cancels through its monitor or receiver, LACKS_RECENT_LOCATION
     * and REFRESH_BASE_ROUTINES included; PERIODIC and ONE_SHOT set and clear their alarms.
     */
    @Test
    public void everyEventStartsAndCancels() {
        // The shadow records the alarms set on the AlarmManager, so its scheduled list counts what
        // startEvent set and what cancelEvent left.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE));
        for (Event event : Event.values()) {
            // EMPTY is left out of the loop; every other constant must start and cancel cleanly.
            if (event == Event.EMPTY) {
                continue;
            }
            // The two timed events need their own schedule classes with a name and times, for
            // example PERIODIC gets PeriodicEvent("e", 1000, 2000); every other event is a plain
            // EventSchedule of its type.
            EventSchedule schedule = event == Event.PERIODIC ? new PeriodicEvent("e", 1000, 2000)
                    : event == Event.ONE_SHOT ? new OneShotEvent("e", 1000) : new EventSchedule(event);
            scheduler.startEvent(schedule);
            boolean timed = event == Event.PERIODIC || event == Event.ONE_SHOT;
            // Only the two timed events may leave an alarm, and exactly one. The event name is the
            // assertion message, so a failure points at the constant. The count must be back to
            // zero after each cancel, so one event's alarm cannot leak into the next iteration.
            assertEquals(event.name(), timed ? 1 : 0, alarms.getScheduledAlarms().size());
            scheduler.cancelEvent(schedule);
            assertEquals(event.name(), 0, alarms.getScheduledAlarms().size());
        }
    }

    @Test
    public void manifestReceiverIsEnabledOnlyWhileItsEventIsStarted() {
        PackageManager packageManager = AppContext.context.getPackageManager();
        ComponentName boot = new ComponentName(AppContext.context, BootReceiver.class);
        scheduler.startEvent(new EventSchedule(Event.DEVICE_BOOT));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(boot));
        // The cancel uses a new EventSchedule object, so the scheduler has to find what to undo
        // from the event type and not from the object that was started.
        scheduler.cancelEvent(new EventSchedule(Event.DEVICE_BOOT));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(boot));
    }

    @Test
    public void complementaryEventsFollowTheDeviceState() {
        // SCREEN_ON and SCREEN_OFF are checked against the shadowed PowerManager's interactive
        // flag: while it is interactive SCREEN_ON is enabled and SCREEN_OFF is not, and the
        // reverse once it is not.
        shadowOf((PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        assertTrue(scheduler.isEventEnabled(Event.SCREEN_ON));
        assertFalse(scheduler.isEventEnabled(Event.SCREEN_OFF));
        shadowOf((PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertFalse(scheduler.isEventEnabled(Event.SCREEN_ON));
        assertTrue(scheduler.isEventEnabled(Event.SCREEN_OFF));
        // EMPTY is never enabled, whatever the screen state.
        assertFalse(scheduler.isEventEnabled(Event.EMPTY));
        // events no measurement checks count as enabled
        assertTrue(scheduler.isEventEnabled(Event.PERIODIC));
        assertTrue(scheduler.isEventEnabled(Event.SIGNIFICANT_MOTION));
    }
}
