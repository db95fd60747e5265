/*
 * Dispatches event schedules to their handlers and holds the Event enum, which ties each event
 * kind to the action class that starts and cancels it. startEvent picks a handler by the
 * schedule's Java type: PeriodicEvent and OneShotEvent go to alarm receiver singletons, and any
 * other schedule starts its Event directly. Event.start and Event.cancel resolve a monitor
 * instance from the constant's action class on every call and forward to it. A static block pairs
 * opposite events as complements and gives each pair one shared ProgressMeasurement, which
 * isEventEnabled reads to tell which side of a pair the current record names.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.schedules.monitors.BatteryLowReceiver;
import com.raltatia.datacollection.schedules.monitors.BatteryOkayReceiver;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;
import com.raltatia.datacollection.schedules.monitors.CallEndedMonitor;
import com.raltatia.datacollection.schedules.monitors.CallStartedMonitor;
import com.raltatia.datacollection.schedules.monitors.DeviceShutdownMonitor;
import com.raltatia.datacollection.schedules.monitors.HasRecentLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferOffMonitor;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferOnMonitor;
import com.raltatia.datacollection.schedules.monitors.LacksRecentLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.MonitorRegistry;
import com.raltatia.datacollection.schedules.monitors.PowerConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.ScreenOffMonitor;
import com.raltatia.datacollection.schedules.monitors.ScreenOnMonitor;
import com.raltatia.datacollection.schedules.monitors.SignificantMotionMonitor;
import com.raltatia.datacollection.schedules.monitors.WifiConnectedMonitor;
import com.raltatia.datacollection.schedules.monitors.WifiDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiOffMonitor;
import com.raltatia.datacollection.schedules.monitors.WifiOnMonitor;
import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;

import java.util.HashSet;
import java.util.Set;

/**
 * Description: Starts and cancels scheduled events and checks whether events are enabled.
 */
public class EventScheduler {
    private static final String tag = EventScheduler.class.getSimpleName();

    /**
     * Starts the given event schedule; periodic and one-shot events are handed to their receivers.
     */
    public void startEvent(EventSchedule eventSchedule){
        Logger.log(tag, "starting ",eventSchedule.event);

        // PeriodicEvent is tested before OneShotEvent; a NamedEvent that is not a PeriodicEvent
        // fails both tests and reaches the last branch, where Event.PERIODIC.start resolves no
        // monitor and does nothing.
        if(eventSchedule instanceof PeriodicEvent) {
            Logger.log(tag,"eventName.monitor == Event.PERIODIC ");

            PeriodicReceiver.getInstance().setAlarm((PeriodicEvent) eventSchedule);
        }else if(eventSchedule instanceof OneShotEvent) {
            Logger.log(tag,"ventName.monitor == Event.ONE_SHOT ");

            OneShotReceiver.getInstance().setAlarm((OneShotEvent) eventSchedule);
        }else {
            // For monitor-backed events such as SCREEN_ON this resolves the monitor singleton and
            // starts it; for EMPTY the lookup in initMonitor throws IllegalArgumentException.
            eventSchedule.event.start();
        }

    }

    /**
     * Cancels the given event schedule.
     */
    public void cancelEvent(EventSchedule eventSchedule){
        Logger.log(tag, "cancelling ", eventSchedule.event);

        // Unlike startEvent, this branches on the schedule's Event value rather than its Java
        // type, so the receiver used depends on the event field set by the schedule's constructor.
        if(eventSchedule.event == Event.PERIODIC) {
            PeriodicReceiver.getInstance().cancelAlarm((PeriodicEvent) eventSchedule);
        }else if(eventSchedule.event == Event.ONE_SHOT) {
            OneShotReceiver.getInstance().cancelAlarm((OneShotEvent) eventSchedule);
        }else {
            eventSchedule.event.cancel();
        }
    }

    /**
     * Returns whether an event is enabled.
     * @param eventName event enum name value
     * @return false for EMPTY or when the event's measurement reports a different event, true
     * otherwise, also for an event without a measurement
     */
    public boolean isEventEnabledByName(String eventName) {
        // Event.valueOf needs the exact constant name, such as "SCREEN_ON"; an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return isEventEnabled(Event.valueOf(eventName));
    }

    /**
     * A null event falls through and counts as enabled. For a paired event the check goes through
     * the measurement both sides share: SCREEN_ON and SCREEN_OFF share the screen measurement, so
     * a record naming SCREEN_ON makes SCREEN_ON enabled and SCREEN_OFF disabled.
     */
    public boolean isEventEnabled(Event event) {
        if (event != null) {
            if (event == Event.EMPTY){
                return false;

            }else if (event.measurement != null) {

                ProgressMeasurement pm = event.measurement;
                // The MeasurementContext singleton is attached before getRecord is called, so the
                // record is read with that context in place.
                pm.attach(MeasurementContext.getInstance());

                if (pm.getRecord().getEvent() != event) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Each constant carries the class of the action behind it, fixed by the constructor: EMPTY has
     * none, ONE_SHOT and PERIODIC name alarm receivers that need no monitor instance, and
     * SIGNIFICANT_LOCATION_AND_TIME_CHANGE is served by MonitorRegistry. Constants are singletons,
     * so complement, measurement and monitor are shared by every caller.
     */
    public enum Event implements ScheduledAction{
        EMPTY(null),
        ONE_SHOT(OneShotReceiver.class),
        PERIODIC(PeriodicReceiver.class),
        REFRESH_BASE_ROUTINES(RefreshBaseRoutines.class),
        SCREEN_ON(ScreenOnMonitor.class),
        SCREEN_OFF(ScreenOffMonitor.class),
        BATTERY_LOW(BatteryLowReceiver.class),
        BATTERY_OKAY(BatteryOkayReceiver.class),
        WIFI_ON(WifiOnMonitor.class),
        WIFI_OFF(WifiOffMonitor.class),
        WIFI_CONNECTED(WifiConnectedMonitor.class),
        WIFI_DISCONNECTED(WifiDisconnectedReceiver.class),
        CALL_STARTED(CallStartedMonitor.class),
        CALL_ENDED(CallEndedMonitor.class),
        SIGNIFICANT_MOTION(SignificantMotionMonitor.class),
        DEVICE_BOOT(BootReceiver.class),
        DEVICE_SHUTDOWN(DeviceShutdownMonitor.class),
        HAS_RECENT_LOCATION(HasRecentLocationMonitor.class),
        LACKS_RECENT_LOCATION(LacksRecentLocationMonitor.class),
        POWER_CONNECTED(PowerConnectedReceiver.class),
        POWER_DISCONNECTED(PowerDisconnectedReceiver.class),
        SIGNIFICANT_LOCATION_AND_TIME_CHANGE(MonitorRegistry.class),
        INTENSIVE_DATA_TRANSFER_OFF(IntensiveDataTransferOffMonitor.class),
        INTENSIVE_DATA_TRANSFER_ON(IntensiveDataTransferOnMonitor.class);


        static {
            // Runs after all constants are built. Complements are linked before measurements are
            // set because setMeasurement copies the measurement to the complement only if one is
            // already linked; for example, SCREEN_ON.setMeasurement also gives SCREEN_OFF the
            // screen measurement.
            SCREEN_ON.linkComplement(SCREEN_OFF);
            BATTERY_LOW.linkComplement(BATTERY_OKAY);
            WIFI_ON.linkComplement(WIFI_OFF);
            DEVICE_BOOT.linkComplement(DEVICE_SHUTDOWN);
            WIFI_CONNECTED.linkComplement(WIFI_DISCONNECTED);
            CALL_STARTED.linkComplement(CALL_ENDED);
            POWER_CONNECTED.linkComplement(POWER_DISCONNECTED);
            HAS_RECENT_LOCATION.linkComplement(LACKS_RECENT_LOCATION);
            INTENSIVE_DATA_TRANSFER_OFF.linkComplement(INTENSIVE_DATA_TRANSFER_ON);

            // A measurement that is not a ProgressMeasurement makes the cast, and so class
            // initialization, fail. Constants given no measurement here or through a complement,
            // such as SIGNIFICANT_MOTION or REFRESH_BASE_ROUTINES, are reported enabled by
            // isEventEnabled; EMPTY is the one exception.
            SCREEN_ON.setMeasurement((ProgressMeasurement) MeasurementType.Type.SCREEN_ON_OFF.getMeasurement());
            WIFI_ON.setMeasurement((ProgressMeasurement) MeasurementType.Type.WIFI_ON_OFF.getMeasurement());
            WIFI_CONNECTED.setMeasurement((ProgressMeasurement) MeasurementType.Type.WIFI_CONNECTED.getMeasurement());
            POWER_CONNECTED.setMeasurement((ProgressMeasurement) MeasurementType.Type.POWER_ON_OFF.getMeasurement());
            DEVICE_BOOT.setMeasurement((ProgressMeasurement) MeasurementType.Type.DEVICE_ON_OFF.getMeasurement());
            CALL_ENDED.setMeasurement((ProgressMeasurement) MeasurementType.Type.CALL_IN_OUT.getMeasurement());
            HAS_RECENT_LOCATION.setMeasurement((ProgressMeasurement) MeasurementType.Type.CHECK_HAS_RECENT_LOCATION.getMeasurement());
            BATTERY_LOW.setMeasurement((ProgressMeasurement) MeasurementType.Type.CHECK_BATTERY_LEVEL.getMeasurement());
            INTENSIVE_DATA_TRANSFER_OFF.setMeasurement((ProgressMeasurement) MeasurementType.Type.CHECK_INTENSIVE_DATA_TRANSFER.getMeasurement());

        }


        /**
         * Set only in pairs by linkComplement, so if A.complement is B then B.complement is A;
         * null for unpaired constants.
         */
        private Event complement;
        private ProgressMeasurement measurement;
        /**
         * Overwritten by initMonitor on every start and cancel; null for PERIODIC and ONE_SHOT.
         */
        ScheduledAction monitor;

        private void linkComplement(Event complement) {
            this.complement = complement;
            complement.complement = this;
        }

        // The measurement is shared with the complement, if one is linked
        private void setMeasurement(ProgressMeasurement measurement) {
            this.measurement = measurement;

            if(complement != null) {
                complement.measurement = measurement;
            }
        }

        /**
         * Throws for any constant never passed to linkComplement, for example SIGNIFICANT_MOTION
         * or EMPTY.
         */
        public Event getComplement(){
            if(complement == null){
                throw new IllegalArgumentException("This event does not have a complement");
            }
            return complement;
        }

        /**
         * False for EMPTY, whose class is null; otherwise true when the action class is
         * EventMonitor or a subtype of it.
         */
        private boolean isMonitorBased() {
            return (monitorClass != null) && (EventMonitor.class.isAssignableFrom(monitorClass));
        }

        /**
         * Builds a new set on each call by scanning all constants, so callers get their own set
         * and never the same instance twice.
         */
        public static Set<Event> getMonitorBasedEvents() {
            Set<Event> monitorBasedEvents = new HashSet<Event>();
            for (Event event: Event.values()) {
                if (event.isMonitorBased()) {
                    monitorBasedEvents.add(event);
                }
            }
            return monitorBasedEvents;
        }

        /**
         * Runs once per constant, before the static block, so monitorClass is set before any
         * complement or measurement is linked.
         */
        private Event(Class<? extends ScheduledAction> monitor) {
            this.monitorClass = monitor;
        }

        /**
         * Maps monitorClass to a monitor by identity comparison. Most branches take the class's
         * singleton, RefreshBaseRoutines gets a new instance on each call, and the receivers for
         * PERIODIC and ONE_SHOT leave monitor null. Any class not listed, including EMPTY's null,
         * throws, so a new constant needs its own branch here. The result is always true, and
         * start and cancel ignore it.
         */
        private boolean initMonitor() {

            if (monitorClass == ScreenOnMonitor.class) {
                monitor = ScreenOnMonitor.getInstance();

            } else if (monitorClass == ScreenOffMonitor.class) {
                monitor = ScreenOffMonitor.getInstance();

            } else if (monitorClass == BootReceiver.class) {
                monitor = BootReceiver.getInstance();

            } else if (monitorClass == DeviceShutdownMonitor.class) {
                monitor = DeviceShutdownMonitor.getInstance();

            } else if (monitorClass == BatteryLowReceiver.class) {
                monitor = BatteryLowReceiver.getInstance();

            } else if (monitorClass == BatteryOkayReceiver.class) {
                monitor = BatteryOkayReceiver.getInstance();

            } else if (monitorClass == WifiOffMonitor.class) {
                monitor = WifiOffMonitor.getInstance();

            } else if (monitorClass == WifiOnMonitor.class) {
                monitor = WifiOnMonitor.getInstance();

            } else if (monitorClass == WifiDisconnectedReceiver.class) {
                monitor = WifiDisconnectedReceiver.getInstance();

            } else if (monitorClass == WifiConnectedMonitor.class) {
                monitor = WifiConnectedMonitor.getInstance();

            } else if (monitorClass == CallStartedMonitor.class) {
                monitor = CallStartedMonitor.getInstance();

            } else if (monitorClass == CallEndedMonitor.class) {
                monitor = CallEndedMonitor.getInstance();

            } else if (monitorClass == SignificantMotionMonitor.class) {
                monitor = SignificantMotionMonitor.getInstance();

            } else if (monitorClass == PowerConnectedReceiver.class) {
                monitor = PowerConnectedReceiver.getInstance();

            } else if (monitorClass == PowerDisconnectedReceiver.class) {
                monitor = PowerDisconnectedReceiver.getInstance();

            } else if (monitorClass == HasRecentLocationMonitor.class) {
                monitor = HasRecentLocationMonitor.getInstance();

            } else if (monitorClass == LacksRecentLocationMonitor.class) {
                monitor = LacksRecentLocationMonitor.getInstance();

            } else if (monitorClass == RefreshBaseRoutines.class) {
                monitor = new RefreshBaseRoutines();

            } else if (monitorClass == MonitorRegistry.class) {
                monitor = MonitorRegistry.getInstance();

            } else if (monitorClass == PeriodicReceiver.class) { // no monitor instance needed
                monitor = null;

            } else if (monitorClass == IntensiveDataTransferOffMonitor.class) {
                monitor = IntensiveDataTransferOffMonitor.getInstance();

            } else if (monitorClass == IntensiveDataTransferOnMonitor.class) {
                monitor = IntensiveDataTransferOnMonitor.getInstance();

            } else if (monitorClass == OneShotReceiver.class) {
                monitor = null;

            } else {
                throw new IllegalArgumentException("Unknown eventMonitor type");
            }

            return true;
        }

        /**
         * The monitor is resolved again on each call rather than cached; a null monitor makes
         * start a no-op.
         */
        @Override
        public void start() {
            initMonitor();

            if (monitor != null) {
                monitor.start();
            }
        }

        /**
         * PERIODIC is skipped entirely; every other constant resolves its monitor again and
         * forwards cancel to it.
         */
        @Override
        public void cancel() {
            if (this != Event.PERIODIC) { // exception to the rule

                initMonitor();
                monitor.cancel();
            }
        }

        /**
         * Set once by the constructor and read by initMonitor, isMonitorBased and isMotionBased.
         */
        final private Class<? extends ScheduledAction> monitorClass;
        /**
         * True when the action class is MotionMonitor or a subtype of it.
         */
        public boolean isMotionBased() {
            return MotionMonitor.class.isAssignableFrom(monitorClass);
        }
    }

}
