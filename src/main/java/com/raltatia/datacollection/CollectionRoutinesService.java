/*
 * Android Service that turns a requested collection mode into a set of named measurement routines.
 * A start intent carries a CollectionMode extra, and onStartCommand hands it to
 * RemoteConfigDownloader. The download callback reloads ConfigSettings into the cached config
 * field and then calls applyCollectionMode. That method saves the chosen CollectionLevel code
 * through DeviceInfo and then either removes routines or calls configureRoutines.
 * configureRoutines adds or removes each routine by name through RoutineService, using flags and
 * intervals read from the config. The enabled flag is written to PreferenceManager last.
 */
package com.raltatia.datacollection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.raltatia.datacollection.remoteconfig.ConfigSettings;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;
import com.raltatia.datacollection.remoteconfig.NetworkConfigurationImpl;
import com.raltatia.datacollection.remoteconfig.RemoteConfigDownloader;
import com.raltatia.datacollection.credentials.CredentialsDecoder;
import com.raltatia.datacollection.credentials.CredentialsManager;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.accounting.DeviceInfo;
import com.raltatia.datacollection.measurements.checks.EmptyMeasurement;
import com.raltatia.datacollection.measurements.checks.LocationMeasurement;
import com.raltatia.datacollection.measurements.CellMeasurement;
import com.raltatia.datacollection.measurements.SessionMeasurement;
import com.raltatia.datacollection.measurements.SpeedTestRunner;
import com.raltatia.datacollection.measurements.WifiMeasurement;
import com.raltatia.datacollection.routines.Routine;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.DataSchedule;
import com.raltatia.datacollection.schedules.DelayedEventTrigger;
import com.raltatia.datacollection.schedules.EventScheduler.Event;
import com.raltatia.datacollection.schedules.EventTrigger;
import com.raltatia.datacollection.schedules.FixedDelayTrigger;
import com.raltatia.datacollection.schedules.SequenceSchedule;
import com.raltatia.datacollection.config.ScheduleConfig;
import com.raltatia.datacollection.sending.DailySendScheduler;

public class CollectionRoutinesService extends Service {
    private static final String LOG_TAG = CollectionRoutinesService.class.getSimpleName();
    /**
     * Cached settings. It stays null until getConfig loads it lazily or the download callback
     * replaces it through setConfig, so after a download every getter reads the downloaded values.
     */
    private ConfigSettings config;

    /**
     * Carries the requested mode across the asynchronous config download. onDownloadFinished does
     * not read its status argument, so every completion reloads the config and applies the mode.
     */
    class ConfigDownloadCallback implements DownloadCallback {
        final CollectionMode mode;

        ConfigDownloadCallback(CollectionMode collectionMode) {
            this.mode = collectionMode;
        }

        @Override
        public void onDownloadFinished(Integer status) {
            // The reload comes first so that applyCollectionMode, through getConfig, sees the
            // downloaded flags and intervals rather than the earlier cached copy.
            CollectionRoutinesService.this.setConfig(CollectionRoutinesService.this.loadConfig());
            CollectionRoutinesService.this.applyCollectionMode(this.mode);
        }
    }

    /**
     * Each code is what DeviceInfo stores as the collection level. startWithSavedPref maps codes 1
     * to 4 back to the matching start method, and code 0 starts nothing there.
     */
    public enum CollectionLevel {
        NONE(0),
        SLOWER(1),
        STANDARD(2),
        FASTER(3),
        FASTEST(4);

        public int code;

        private CollectionLevel(int i) {
            this.code = i;
        }
    }

    /**
     * Passed as a Serializable intent extra under the key collection_routine_method.
     * START_DATA_COLLECTION_USING_SAVED_PREF replays the level last saved through DeviceInfo.
     */
    enum CollectionMode {
        START_SLOWER_DATA_COLLECTION,
        START_STANDARD_DATA_COLLECTION,
        START_FASTER_DATA_COLLECTION,
        START_FASTEST_DATA_COLLECTION,
        START_DATA_COLLECTION_USING_SAVED_PREF,
        TURN_OFF_DATA_COLLECTION
    }

    /**
     * With ensureStandard false the intent carries no mode extra. onStartCommand then only
     * refreshes the context, and the service does no collection work beyond the onCreate setup on
     * first creation.
     */
    static void startCollection(Context context, boolean ensureStandard) {
        Intent intent = new Intent(context, CollectionRoutinesService.class);
        if (ensureStandard) {
            intent.putExtra("collection_routine_method", CollectionMode.START_STANDARD_DATA_COLLECTION);
        }
        // startService throws IllegalStateException when the platform refuses a background service
        // start. The error is logged and the start is dropped without retry.
        try {
            context.startService(intent);
        } catch (IllegalStateException ex) {
            Logger.logError(LOG_TAG, ex, "[CollectionRoutinesService] ANDROID_O_TEMP_FIX: This is expected if you target Android O for the moment");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started-only service; binding returns no interface, so callers go through
        // startCollection.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(LOG_TAG, "[onCreate]");
        // Assigned before RoutineManager and ApplicationSetup run, so the shared AppContext is
        // already set when they start. onStartCommand reassigns it on every start.
        AppContext.context = getApplicationContext();
        RoutineManager.initialize();
        ApplicationSetup.instance.setUp(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppContext.context = getApplicationContext();
        // A null intent, or one without the extra, starts nothing. The cast expects the extra to
        // hold a CollectionMode.
        if (intent != null && intent.hasExtra("collection_routine_method")) {
            startCollectionAsync((CollectionMode) intent.getSerializableExtra("collection_routine_method"));
        }
        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // to redeliver this start.
        return START_NOT_STICKY;
    }

    private ConfigSettings loadConfig() {
        return ConfigurationManager.getInstance().getConfiguration();
    }

    void setConfig(ConfigSettings newConfigSettings) {
        this.config = newConfigSettings;
    }

    /**
     * Loads on first use. Later calls return the cached settings until setConfig replaces them.
     */
    private ConfigSettings getConfig() {
        if (this.config == null) {
            this.config = loadConfig();
        }
        return this.config;
    }

    /**
     * Every mode change first downloads remote config. applyCollectionMode runs only from the
     * callback, after the download finishes.
     */
    private void startCollectionAsync(final CollectionMode mode) {
        new RemoteConfigDownloader(getApplicationContext(), CredentialsManager.getInstance(new CredentialsDecoder()), new NetworkConfigurationImpl(), new ConfigDownloadCallback(mode)).execute(new Void[0]);
    }

    /**
     * prepareCollectionPrefs runs before any routine work. Only TURN_OFF_DATA_COLLECTION stores
     * false as the enabled flag. Every other mode stores true, including a saved level that starts
     * nothing. A null mode throws NullPointerException at the switch.
     */
    void applyCollectionMode(CollectionMode mode) {
        boolean dataCollectionEnabled = true;
        prepareCollectionPrefs();
        switch (mode) {
            case START_SLOWER_DATA_COLLECTION:
                startSlowerCollection();
                break;
            case START_STANDARD_DATA_COLLECTION:
                startStandardCollection();
                break;
            case START_FASTER_DATA_COLLECTION:
                startFasterCollection();
                break;
            case START_FASTEST_DATA_COLLECTION:
                startFastestCollection();
                break;
            case START_DATA_COLLECTION_USING_SAVED_PREF:
                startWithSavedPref();
                break;
            case TURN_OFF_DATA_COLLECTION:
                dataCollectionEnabled = false;
                turnOffDataCollection();
                break;
        }
        PreferenceManager.getInstance().setDataCollectionEnabled(dataCollectionEnabled);
    }

    /**
     * When the first-use flag is set, this marks the SDK initialised and clears the flag, so the
     * step happens only once.
     */
    private void prepareCollectionPrefs() {
        if (PreferenceManager.getInstance().getNdcFirstUse()) {
            PreferenceManager.getInstance().setSdkInitialised(true);
            PreferenceManager.getInstance().setNdcFirstUse(false);
        }
    }

    /**
     * Level NONE is stored before the routines are removed. An exception from either step is
     * logged and swallowed.
     */
    private void turnOffDataCollection() {
        try {
            DeviceInfo.setDataCollectionLevel(CollectionLevel.NONE.code);
            removeAllRoutines();
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, ex, "error in turnOffDataCollection");
        }
    }

    /**
     * Covers all eleven routine names used in this class. removeRoutine is called for each name,
     * regardless of which ones were registered.
     */
    private void removeAllRoutines() {
        RoutineService.removeRoutine("screen_session");
        RoutineService.removeRoutine("power_session");
        RoutineService.removeRoutine("cells");
        RoutineService.removeRoutine("speeds");
        RoutineService.removeRoutine("speeds_wifi");
        RoutineService.removeRoutine("wifi");
        RoutineService.removeRoutine("daily");
        RoutineService.removeRoutine("calls");
        RoutineService.removeRoutine("in_call");
        RoutineService.removeRoutine("location");
        RoutineService.removeRoutine("speeds_oneshot");
    }

    /**
     * Example: a stored level of 3 calls startFasterCollection, which stores 3 again and
     * configures routines with the faster intervals. Level 0 or any unknown code returns without
     * touching routines.
     */
    private void startWithSavedPref() {
        switch (DeviceInfo.getDataCollectionLevel()) {
            case 1:
                startSlowerCollection();
                return;
            case 2:
                startStandardCollection();
                return;
            case 3:
                startFasterCollection();
                return;
            case 4:
                startFastestCollection();
                return;
            default:
                return;
        }
    }

    /**
     * Stores code 1 and removes every routine; configureRoutines is not called at this level.
     */
    private void startSlowerCollection() {
        DeviceInfo.setDataCollectionLevel(CollectionLevel.SLOWER.code);
        removeAllRoutines();
    }

    /**
     * Storing the level and setting up routines share one try block, so an exception is logged
     * here. The faster and fastest paths let exceptions propagate to applyCollectionMode.
     */
    private void startStandardCollection() {
        try {
            DeviceInfo.setDataCollectionLevel(CollectionLevel.STANDARD.code);
            configureRoutines(getStandardMinInterval(), getStandardMaxInterval());
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, ex, "error in turnOffDataCollection");
        }
    }

    private void startFasterCollection() {
        DeviceInfo.setDataCollectionLevel(CollectionLevel.FASTER.code);
        configureRoutines(getFasterMinInterval(), getFasterMaxInterval());
    }

    private void startFastestCollection() {
        DeviceInfo.setDataCollectionLevel(CollectionLevel.FASTEST.code);
        configureRoutines(getFastestMinInterval(), getFastestMaxInterval());
    }

    /**
     * The parameters are the lower and upper delays handed to the cells and in_call triggers for
     * the chosen level. Each optional routine is either added or removed by name according to its
     * config flag. When DeviceInfo does not allow collection, every routine is removed, although
     * the caller has already stored the level.
     */
    private void configureRoutines(int cellSpeedtestMinDelay, int cellSpeedtestMaxDelay) {
        if (isDataCollectionEnabled()) {
            Logger.log(LOG_TAG, "[config] --- Enabling data collection. ---");
            if (isCoreEnabled()) {
                Logger.log(LOG_TAG, "[config] --- Core enabled: adding routines. ---");
                registerScreenRoutine("screen_session");
                registerCallRoutine("calls");
                registerPowerRoutine("power_session");
                registerCellRoutine("cells", cellSpeedtestMinDelay, cellSpeedtestMaxDelay);
                registerInCallRoutine("in_call", cellSpeedtestMinDelay, cellSpeedtestMaxDelay);
                // The routine named wifi holds a WifiMeasurement, triggered by a significant
                // location and time change.
                registerSignificantLocationRoutine("wifi");
            } else {
                Logger.log(LOG_TAG, "[config] --- Core not enabled: removing routines ---");
                RoutineService.removeRoutine("screen_session");
                RoutineService.removeRoutine("calls");
                RoutineService.removeRoutine("power_session");
                RoutineService.removeRoutine("cells");
                RoutineService.removeRoutine("in_call");
                RoutineService.removeRoutine("wifi");
            }
            // Registering also adds or removes the location routine, depending on the core flag.
            // Unregistering removes both speeds and location.
            if (isAutomaticCellSpeedtestEnabled()) {
                Logger.log(LOG_TAG, "registerAutomaticCellSpeedtest");
                registerAutomaticCellSpeedtest();
            } else {
                Logger.log(LOG_TAG, "unregisterAutomaticCellSpeedtest");
                unregisterCellSpeedtest();
            }
            if (isOneShotSpeedtestEnabled()) {
                long oneShotSpeedtestInterval = getOneShotSpeedtestInterval();
                // A delay of zero or less registers nothing and leaves any existing speeds_oneshot
                // routine in place.
                if (isIntervalValid(oneShotSpeedtestInterval)) {
                    registerOneShotSpeedtest("speeds_oneshot", oneShotSpeedtestInterval);
                }
            } else {
                RoutineService.removeRoutine("speeds_oneshot");
            }
            if (isWifiSpeedtestEnabled()) {
                registerWifiSpeedtest("speeds_wifi");
            } else {
                RoutineService.removeRoutine("speeds_wifi");
            }
            // The daily routine is added last and ends with refreshRoutines, so the refresh
            // follows every add and remove in this pass.
            registerDailyRoutine();
        } else {
            removeAllRoutines();
            Logger.log(LOG_TAG, "[config] --- Disabling data collection. ---");
        }
    }

    public boolean isDataCollectionEnabled() {
        return DeviceInfo.isDataCollectionAllowed(AppContext.context);
    }

    private boolean isIntervalValid(long oneShotSpeedtestInterval) {
        return oneShotSpeedtestInterval > 0;
    }

    private void registerDailyRoutine() {
        // The first run waits until the next send time from now and then repeats every day.
        long sendTime = DailySendScheduler.timeUntilNextSend(System.currentTimeMillis());
        EmptyMeasurement emptyMeasurement = new EmptyMeasurement();
        // Here the third DelayedEventTrigger argument is DateUtils.DAY_IN_MILLIS, which is
        // 86,400,000 ms.
        RoutineService.addRoutine(Routine.builder().setName("daily").addMeasurement(emptyMeasurement, new DelayedEventTrigger(Event.DEVICE_BOOT, sendTime, DateUtils.DAY_IN_MILLIS)).build());
        RoutineService.refreshRoutines();
    }

    /**
     * The screen, call and power routines each record a SessionMeasurement started by a single
     * event, with no stop config set here.
     */
    public void registerScreenRoutine(String routineName) {
        SessionMeasurement sessionMeasurement = new SessionMeasurement();
        RoutineService.addRoutine(Routine.builder().setName(routineName).addMeasurement(sessionMeasurement, DataSchedule.builder().setStartConfig(ScheduleConfig.of(Event.SCREEN_ON)).build()).build());
    }

    public void registerCallRoutine(String callRoutineName) {
        SessionMeasurement sessionMeasurement = new SessionMeasurement();
        RoutineService.addRoutine(Routine.builder().setName(callRoutineName).addMeasurement(sessionMeasurement, DataSchedule.builder().setStartConfig(ScheduleConfig.of(Event.CALL_STARTED)).build()).build());
    }

    public void registerPowerRoutine(String powerRoutineName) {
        SessionMeasurement sessionMeasurement = new SessionMeasurement();
        RoutineService.addRoutine(Routine.builder().setName(powerRoutineName).addMeasurement(sessionMeasurement, DataSchedule.builder().setStartConfig(ScheduleConfig.of(Event.POWER_CONNECTED)).build()).build());
    }

    /**
     * Runs a CellMeasurement through a DelayedEventTrigger on SCREEN_ON with the level's minDelay
     * and maxDelay, and stops it on SCREEN_OFF.
     */
    public void registerCellRoutine(String cellRoutineName, int minDelay, int maxDelay) {
        CellMeasurement cellMeasurement = new CellMeasurement();
        RoutineService.addRoutine(Routine.builder().setName(cellRoutineName).addMeasurement(cellMeasurement, new DelayedEventTrigger(Event.SCREEN_ON, minDelay, maxDelay)).setStopConfig(ScheduleConfig.of(Event.SCREEN_OFF)).build());
    }

    /**
     * Same CellMeasurement setup, keyed to calls: triggered from CALL_STARTED with the level's
     * delays and stopped by CALL_ENDED.
     */
    public void registerInCallRoutine(String inCallRoutineName, int minDelay, int maxDelay) {
        CellMeasurement cellMeasurement = new CellMeasurement();
        RoutineService.addRoutine(Routine.builder().setName(inCallRoutineName).addMeasurement(cellMeasurement, new DelayedEventTrigger(Event.CALL_STARTED, minDelay, maxDelay)).setStopConfig(ScheduleConfig.of(Event.CALL_ENDED)).build());
    }

    public void registerAutomaticCellSpeedtest() {
        Logger.log(LOG_TAG, "registerAutomaticCellSpeedtest");
        SpeedTestRunner cellSpeedTestRunner = new SpeedTestRunner();
        // A run also needs HAS_RECENT_LOCATION and Wi-Fi disconnected.
        EventTrigger conditions = new DelayedEventTrigger(Event.DEVICE_BOOT, getCellSpeedtestMinInterval(), getCellSpeedtestMaxInterval()).addCondition(Event.SCREEN_ON).addCondition(Event.CALL_ENDED).addCondition(Event.WIFI_DISCONNECTED).addCondition(Event.HAS_RECENT_LOCATION).addCondition(Event.INTENSIVE_DATA_TRANSFER_OFF);
        // With core routines disabled, a separate location routine is added; with them enabled,
        // that routine is removed.
        if (!hasCoreLocationRoutine()) {
            Logger.log(LOG_TAG, "!hasRecentLocationUpdatesComingFromCoreRoutines");
            registerLocationRoutine();
        } else {
            Logger.log(LOG_TAG, "hasRecentLocationUpdatesComingFromCoreRoutines");
            removeLocationRoutine();
        }
        RoutineService.addRoutine(Routine.builder().setName("speeds").addMeasurement(cellSpeedTestRunner, conditions).build());
    }

    private void unregisterCellSpeedtest() {
        RoutineService.removeRoutine("speeds");
        removeLocationRoutine();
    }

    /**
     * Uses the standard intervals whatever level is active, and stops on SCREEN_OFF.
     */
    void registerLocationRoutine() {
        Logger.log(LOG_TAG, "registerRoutineToMonitorLocationForSpeedtest");
        LocationMeasurement locationMeasurement = new LocationMeasurement();
        RoutineService.addRoutine(Routine.builder().setName("location").addMeasurement(locationMeasurement, new DelayedEventTrigger(Event.SCREEN_ON, getStandardMinInterval(), getStandardMaxInterval())).setStopConfig(ScheduleConfig.of(Event.SCREEN_OFF)).finishSetup().build());
    }

    private void removeLocationRoutine() {
        RoutineService.removeRoutine("location");
    }

    private void registerOneShotSpeedtest(String routineName, long fixedDelay) {
        // Uses the same conditions as the automatic cell speedtest. The difference is a
        // FixedDelayTrigger with one delay from DEVICE_BOOT instead of a min and max pair.
        EventTrigger conditions = new FixedDelayTrigger(Event.DEVICE_BOOT, fixedDelay).addCondition(Event.SCREEN_ON).addCondition(Event.CALL_ENDED).addCondition(Event.WIFI_DISCONNECTED).addCondition(Event.HAS_RECENT_LOCATION).addCondition(Event.INTENSIVE_DATA_TRANSFER_OFF);
        RoutineService.addRoutine(Routine.builder().setName(routineName).addMeasurement(new SpeedTestRunner(), conditions).build());
    }

    public void registerWifiSpeedtest(String wifiSpeedTestRoutineName) {
        // There is no location or call condition here, only SCREEN_ON, WIFI_CONNECTED and
        // INTENSIVE_DATA_TRANSFER_OFF. The delays come from the config's speed Wi-Fi delay and
        // period.
        EventTrigger conditions = new DelayedEventTrigger(Event.DEVICE_BOOT, getWifiSpeedtestMinInterval(), getWifiSpeedtestMaxInterval()).addCondition(Event.SCREEN_ON).addCondition(Event.WIFI_CONNECTED).addCondition(Event.INTENSIVE_DATA_TRANSFER_OFF);
        SpeedTestRunner wifiTestRunner = new SpeedTestRunner();
        RoutineService.addRoutine(Routine.builder().setName(wifiSpeedTestRoutineName).addMeasurement(wifiTestRunner, conditions).build());
    }

    public void registerSignificantLocationRoutine(String routineName) {
        // A one-event sequence: the WifiMeasurement starts on SIGNIFICANT_LOCATION_AND_TIME_CHANGE
        // and stops at SCREEN_OFF.
        SequenceSchedule conditions = SequenceSchedule.builder().addEvent(Event.SIGNIFICANT_LOCATION_AND_TIME_CHANGE).build();
        RoutineService.addRoutine(Routine.builder().setName(routineName).addMeasurement(new WifiMeasurement(), conditions).setStopConfig(ScheduleConfig.of(Event.SCREEN_OFF)).build());
    }

    /**
     * Returns the core flag. The core routines include the significant location routine that
     * configureRoutines registers.
     */
    private boolean hasCoreLocationRoutine() {
        return isCoreEnabled();
    }

    private boolean isCoreEnabled() {
        return getConfig().isCoreEnabled();
    }

    /**
     * Each level's pair of getters reads a core delay, used as the minimum, and a core period,
     * used as the maximum, from the current config.
     */
    private int getFastestMinInterval() {
        return getConfig().getCoreDelayFastest();
    }

    private int getFastestMaxInterval() {
        return getConfig().getCorePeriodFastest();
    }

    private int getFasterMinInterval() {
        return getConfig().getCoreDelayFaster();
    }

    private int getFasterMaxInterval() {
        return getConfig().getCorePeriodFaster();
    }

    private int getStandardMinInterval() {
        return getConfig().getCoreDelayStandard();
    }

    private int getStandardMaxInterval() {
        return getConfig().getCorePeriodStandard();
    }

    private int getCellSpeedtestMinInterval() {
        return getConfig().getSpeedCellDelay();
    }

    private int getCellSpeedtestMaxInterval() {
        return getConfig().getSpeedCellPeriod();
    }

    private int getWifiSpeedtestMinInterval() {
        return getConfig().getSpeedWifiDelay();
    }

    private int getWifiSpeedtestMaxInterval() {
        return getConfig().getSpeedWifiPeriod();
    }

    private boolean isAutomaticCellSpeedtestEnabled() {
        return getConfig().isSpeedCellEnabled();
    }

    private boolean isWifiSpeedtestEnabled() {
        return getConfig().isSpeedWifiEnabled();
    }

    private long getOneShotSpeedtestInterval() {
        return getConfig().getSpeedOneshotDelayMs();
    }

    private boolean isOneShotSpeedtestEnabled() {
        return getConfig().isSpeedOneshotEnabled();
    }
}
