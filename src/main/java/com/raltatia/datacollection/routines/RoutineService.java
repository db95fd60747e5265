/*
 * Keeps routines in a static map and drives them from two entry points: onEvent, called by
 * monitors, and onTimer, called when an alarm named after a routine fires. Every public method
 * synchronizes on the class, and that lock guards both the map and the running set. The finish
 * listener is the only other code that touches running, and it takes the same lock. run allows one
 * execution per measurement at a time. updateMonitors recomputes which monitor-based events the
 * routines still need.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.config.ScheduleConfig;
import com.raltatia.datacollection.execution.RunMeasurementManager;
import com.raltatia.datacollection.execution.RunMeasurementRunnable;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementListener;
import com.raltatia.datacollection.measurements.contracts.Measurement;
import com.raltatia.datacollection.schedules.DataSchedule;
import com.raltatia.datacollection.schedules.DelayedEventTrigger;
import com.raltatia.datacollection.schedules.EventSchedule;
import com.raltatia.datacollection.schedules.EventScheduler;
import com.raltatia.datacollection.schedules.EventScheduler.Event;
import com.raltatia.datacollection.schedules.EventTrigger;
import com.raltatia.datacollection.schedules.OneShotEvent;
import com.raltatia.datacollection.schedules.PeriodicEvent;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.SequenceSchedule;
import com.raltatia.datacollection.sending.SendAllRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description: The routines by name. Turns their schedules into events for EventScheduler (the
 * monitors they listen to, the alarms of their triggers) and, when an event fires and the
 * schedule's conditions hold, runs the routine's measurement on a worker thread.
 * <ul>
 * <li>EventTrigger: its event starts an alarm named after the routine (periodic for a
 * DelayedEventTrigger, one-shot otherwise); each alarm runs the measurement if every condition
 * holds. The routine's stop event cancels the alarm and finishes a running measurement.</li>
 * <li>DataSchedule: the start config's event runs the measurement, its other events finish it.</li>
 * <li>SequenceSchedule: each of its events runs the measurement.</li>
 * </ul>
 */
public class RoutineService {

    private static final String tag = RoutineService.class.getSimpleName();
    /**
     * One scheduler serves the whole process: it starts and cancels alarms and monitors, and
     * isEventEnabled answers whether an event holds now.
     */
    private static final EventScheduler scheduler = new EventScheduler();
    /**
     * A LinkedHashMap visits routines in the order they were first added. Putting a routine under
     * an existing name keeps that name's original position.
     */
    private static final Map<String, Routine> routines = new LinkedHashMap<String, Routine>();
    /**
     * Holds the measurements that run has started whose onFinish has not yet arrived. Membership
     * goes by equals and hashCode, so one instance shared by two routines runs only once at a
     * time.
     */
    private static final Set<Measurement> running = new HashSet<Measurement>();

    /**
     * Keeps the routine under its name, in place of one of the same name; its events start at the
     * next refreshRoutines().
     */
    public static synchronized void addRoutine(Routine routine) {
        Logger.log(tag, "addRoutine ", routine.getName());
        // Replacing a routine cancels neither the old one's alarms nor its running measurement,
        // and monitors are not updated here.
        routines.put(routine.getName(), routine);
    }

    /**
     * Also cancels alarms left under the name by an earlier process.
     */
    public static synchronized void removeRoutine(String name) {
        Logger.log(tag, "removeRoutine ", name);
        routines.remove(name);
        // A measurement of the removed routine that is already running keeps running; only its
        // alarms and the monitors no longer needed stop.
        cancelAlarms(name);
        updateMonitors();
    }

    /**
     * Starts the monitors the routines listen to and cancels the others, and starts the alarms of
     * the triggers whose event holds now (DEVICE_BOOT does while the device runs).
     */
    public static synchronized void refreshRoutines() {
        updateMonitors();
        for (Routine routine : routines.values()) {
            for (Schedule schedule : routine.getSchedules()) {
                // Only EventTrigger schedules get alarms here; DataSchedule and SequenceSchedule
                // wait for their events in onEvent. Each call starts these alarms again.
                if (schedule instanceof EventTrigger && scheduler.isEventEnabled(((EventTrigger) schedule).getEvent())) {
                    startAlarm(routine.getName(), (EventTrigger) schedule);
                }
            }
        }
    }

    public static synchronized Routine getRoutine(String name) {
        return routines.get(name);
    }

    /**
     * Called by the monitors when their event happens.
     */
    public static synchronized void onEvent(Event event) {
        Logger.log(tag, "onEvent ", event);
        // The loop runs over a copy. The lock is reentrant, so code called within the loop on this
        // thread could change the map without breaking the iteration.
        for (Routine routine : new ArrayList<Routine>(routines.values())) {
            List<Schedule> schedules = routine.getSchedules();
            // Schedules and measurements are paired by index; if the measurement list is shorter,
            // get(i) throws IndexOutOfBoundsException.
            for (int i = 0; i < schedules.size(); i++) {
                Schedule schedule = schedules.get(i);
                Measurement measurement = routine.getMeasurements().get(i);
                if (schedule instanceof EventTrigger) {
                    // Event is an enum, so == compares constants exactly.
                    if (((EventTrigger) schedule).getEvent() == event) {
                        // The event only arms the alarm; the measurement runs later, when onTimer
                        // receives that alarm and the trigger's conditions hold.
                        startAlarm(routine.getName(), (EventTrigger) schedule);
                    }
                } else if (schedule instanceof DataSchedule) {
                    ScheduleConfig start = ((DataSchedule) schedule).getCondition();
                    // The start item is checked first, so an event that is both the start item and
                    // in getItems runs the measurement and does not finish it.
                    if (start.getItem() == event) {
                        run(routine.getName(), measurement);
                    } else if (start.getItems().contains(event)) {
                        finish(measurement);
                    }
                } else if (schedule instanceof SequenceSchedule && ((SequenceSchedule) schedule).getEvents().contains(event)) {
                    run(routine.getName(), measurement);
                }
                // This check runs once for each schedule of the routine: the alarms are cancelled
                // again and each paired measurement is finished. Within the same call, a stop
                // event that is also a start event arms an alarm and cancels it, or starts a
                // measurement and finishes it.
                if (routine.getStopConfig() != null && routine.getStopConfig().getItem() == event) {
                    cancelAlarms(routine.getName());
                    finish(measurement);
                }
            }
        }
    }

    /**
     * Called by the alarm receivers when the alarm named after a routine fires. Each tick of the
     * "daily" routine also runs the send cycle.
     * @return whether a measurement was started
     */
    public static synchronized boolean onTimer(String name) {
        Logger.log(tag, "onTimer ", name);
        // The send cycle runs before any measurement, and it runs even when no routine is named
        // daily.
        if ("daily".equals(name)) {
            new SendAllRunner().runSendCycle();
        }
        Routine routine = routines.get(name);
        boolean started = false;
        if (routine != null) {
            // Alarms are named after the routine alone. So every EventTrigger of the routine whose
            // conditions hold runs, not only the trigger that armed this alarm.
            for (int i = 0; i < routine.getSchedules().size(); i++) {
                Schedule schedule = routine.getSchedules().get(i);
                if (schedule instanceof EventTrigger && conditionsHold((EventTrigger) schedule)) {
                    // Once any run has started, |= keeps the result true; a measurement that is
                    // already running adds false.
                    started |= run(name, routine.getMeasurements().get(i));
                }
            }
        }
        return started;
    }

    private static boolean conditionsHold(EventTrigger trigger) {
        // An empty condition list holds. The first condition that fails ends the check and is
        // logged.
        for (Event condition : trigger.getEvents()) {
            if (!scheduler.isEventEnabled(condition)) {
                Logger.log(tag, "condition does not hold ", condition);
                return false;
            }
        }
        return true;
    }

    /**
     * A measurement still running from an earlier event is left to finish.
     */
    private static boolean run(String name, final Measurement measurement) {
        // add returns false when the measurement is already present, which is what limits it to
        // one execution at a time. The casts below require every routine measurement to be a
        // BaseMeasurement.
        if (!running.add(measurement)) {
            return false;
        }
        ((BaseMeasurement) measurement).addListener(new MeasurementListener() {
            @Override
            public void onFinish() {
                ((BaseMeasurement) measurement).removeListener(this);
                // onFinish may be called outside this class's synchronized methods, so it takes
                // the class lock itself before touching running.
                synchronized (RoutineService.class) {
                    running.remove(measurement);
                }
            }
        });
        // The listener is added before execute, so even a measurement that finishes at once clears
        // its entry. A true result means the run was handed to RunMeasurementManager, not that it
        // completed.
        RunMeasurementManager.getInstance().execute(new RunMeasurementRunnable(new MeasurementContext(name, measurement.getState(), measurement, false)));
        return true;
    }

    private static void finish(Measurement measurement) {
        // A measurement not in running is left alone, so an end or stop event that comes before
        // any start does nothing. The listener in run removes the entry.
        if (running.contains(measurement)) {
            ((BaseMeasurement) measurement).finish();
        }
    }

    private static void startAlarm(String name, EventTrigger trigger) {
        // A DelayedEventTrigger gets a repeating alarm with its offset; any other trigger gets a
        // single alarm after getInterval. Both carry the routine's name, which is how onTimer
        // finds the routine.
        if (trigger instanceof DelayedEventTrigger) {
            scheduler.startEvent(new PeriodicEvent(name, trigger.getInterval(), ((DelayedEventTrigger) trigger).getOffset()));
        } else {
            scheduler.startEvent(new OneShotEvent(name, trigger.getInterval()));
        }
    }

    private static void cancelAlarms(String name) {
        // Both alarm kinds are cancelled, because the name alone does not tell which kind
        // startAlarm created.
        scheduler.cancelEvent(new PeriodicEvent(name, 0, 0));
        scheduler.cancelEvent(new OneShotEvent(name, 0));
    }

    /**
     * Start and cancel leave a monitor that is already in that state as it is.
     */
    private static void updateMonitors() {
        // The set collects every event that any routine starts, ends or stops on. Trigger
        // conditions from getEvents are not added, because conditionsHold asks the scheduler about
        // them directly.
        Set<Event> needed = EnumSet.noneOf(Event.class);
        for (Routine routine : routines.values()) {
            if (routine.getStopConfig() != null) {
                needed.add(routine.getStopConfig().getItem());
            }
            for (Schedule schedule : routine.getSchedules()) {
                if (schedule instanceof EventTrigger) {
                    needed.add(((EventTrigger) schedule).getEvent());
                } else if (schedule instanceof DataSchedule) {
                    needed.add(((DataSchedule) schedule).getCondition().getItem());
                    needed.addAll(((DataSchedule) schedule).getCondition().getItems());
                } else if (schedule instanceof SequenceSchedule) {
                    needed.addAll(((SequenceSchedule) schedule).getEvents());
                }
            }
        }
        // Only monitor-based events are started or cancelled here. For example, once the last
        // routine that uses an event is removed, that event drops out of needed and its monitor is
        // cancelled.
        for (Event event : Event.getMonitorBasedEvents()) {
            if (needed.contains(event)) {
                scheduler.startEvent(new EventSchedule(event));
            } else {
                scheduler.cancelEvent(new EventSchedule(event));
            }
        }
    }
}
