/*
 * Runs a speed test as a queue of three transfer tests (a latency pre-test, a download and an
 * upload) started one after another. It reports progress to one result callback and reports the
 * end of the run to any number of completion listeners. runTest builds the queue and starts its
 * head; each test then calls back onStarted, onUpdated, onCompleted or onEnded, which move a
 * TestState machine forward and start the next queued test when one finishes. All tests write into
 * the single SpeedTestStats created when the first test starts, and at each phase change
 * recordMetric compares the current network with the one seen at that start. A static cancelled
 * flag, set by cancel, makes later callbacks drop the run.
 */
package com.raltatia.datacollection.measurements.results;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.NetworkTypeMapper;
import com.raltatia.datacollection.helpers.NetworkTypeMapper.NetworkStatus;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedTestRunner extends BaseMeasurement implements
    TransferTest.TransferListener, ProgressMeasurement
{
    private final static String TAG = SpeedTestRunner.class.getSimpleName();

    /**
     * Static, so cancel() affects the active run of any instance; runTest clears it at the start
     * of each run.
     */
    private static boolean cancelled = false;
    /**
     * Durations and thread counts are read once by readConfig in the constructors, so later
     * configuration changes do not reach this instance. The Fg values serve manual runs and the Bg
     * values all others.
     */
    private int downloadDurationBg;
    private int downloadDurationFg;
    private int uploadDurationBg;
    private int uploadDurationFg;
    private int downloadThreads;
    private int uploadThreads;
    /**
     * Created in startFirstTest and shared by every queued test; it stays null until a run starts,
     * so getRecord returns null before then.
     */
    private SpeedTestStats result;
    /**
     * Tests not yet started, in the order latency, download, upload; index 0 is always the next
     * one to run.
     */
    private ArrayList<TransferTest> pendingTests = new ArrayList<TransferTest>();
    /**
     * No-op default, so notifyListener has an object to call when the first constructor is used or
     * the second gets a null callback.
     */
    private ResultCallback listener = new ResultCallback()
    {
        @Override
        public void onResult( SpeedTestStats stats, TestState state )
        {
        }
    };
    /**
     * Copy-on-write list: notifyAllListeners iterates over a snapshot, so a listener added during
     * notification is not called in that pass.
     */
    private List<MeasurementCompletionListener> listeners = new CopyOnWriteArrayList<MeasurementCompletionListener>();
    /**
     * Volatile because onUpdated reads it outside the synchronized callbacks that change it.
     */
    private volatile TestState status = TestState.NOT_STARTED;
    private ConfigurationManager config;

    public SpeedTestRunner()
    {
        config = ConfigurationManager.getInstance();
        readConfig();
    }

    /**
     * A null listener keeps the no-op default.
     */
    public SpeedTestRunner( ConfigurationManager config, ResultCallback listener )
    {
        this.config = config;
        if ( listener != null )
        {
            this.listener = listener;
        }
        readConfig();
    }

    private void readConfig()
    {
        downloadDurationBg = config.getConfiguration().getDownloadDurationBg();
        downloadDurationFg = config.getConfiguration().getDownloadDurationFg();
        uploadDurationBg = config.getConfiguration().getUploadDurationBg();
        uploadDurationFg = config.getConfiguration().getUploadDurationFg();
        downloadThreads = config.getConfiguration().getDownloadThreads();
        uploadThreads = config.getConfiguration().getUploadThreads();
    }

    /**
     * Returns the stats object of the new run at once; the tests fill it in later through
     * callbacks. TestState.resetAll clears the done flags that onEnded set on the shared enum
     * constants in an earlier run.
     */
    public SpeedTestStats runTest( MeasurementContext context )
    {
        cancelled = false;
        TestState previousStatus = status;
        TestState.resetAll();
        status = TestState.NOT_STARTED;
        boolean manual = isManual( context );
        // When isManual is true, the foreground download and upload durations are used.
        int downloadDuration = ( manual ? downloadDurationFg : downloadDurationBg );
        int uploadDuration = ( manual ? uploadDurationFg : uploadDurationBg );

        // The queue order sets the phase order the state machine expects: latency, then download,
        // then upload.
        addPreTest();
        addDownloadTest( downloadDuration, downloadThreads );
        addUploadTest( uploadDuration, uploadThreads );
        startFirstTest();
        // Set after the first test is started; the callbacks move the state forward from here.
        status = TestState.PING_RUNNING;
        return result;
    }

    void startFirstTest()
    {
        // Captures the connectivity and radio type at the start, which recordMetric later compares
        // against.
        result = new SpeedTestStats( NetworkHelper.getActiveNetworkType(), NetworkHelper.getNetworkType() );
        pendingTests.remove( 0 ).start( result );
    }

    private void addTest( TransferTest test )
    {
        // Each test reports back to this runner, so its callbacks drive the state machine.
        test.setListener( this );
        pendingTests.add( test );
    }

    private void addPreTest()
    {
        addTest( new ParallelHttpLatencyTest( config ) );
    }

    void addDownloadTest( long durationMs, int threadCount )
    {
        addTest( new DownloadTest( durationMs, threadCount, config ) );
    }

    void addUploadTest( long durationMs, int threadCount )
    {
        addTest( new CdnUploadTest( durationMs, threadCount, config ) );
    }

    static boolean isManual( MeasurementContext context )
    {
        // Exact match on the trigger string. Any other value means a background run, and a null
        // trigger throws NullPointerException.
        return context.getTrigger().equals( "manual" );
    }

    /**
     * Moves two states per start, one before notifying and one after, and skips a PREPARING state
     * if the first move lands on one. Example: from DL_PREPARING it reports DL_STARTED and leaves
     * DL_RUNNING; from PING_RUNNING it skips DL_PREPARING, reports DL_STARTED and leaves
     * DL_RUNNING; from NOT_STARTED it reports PRE_TEST_RUNNING and leaves PING_RUNNING.
     */
    @Override
    public synchronized void onStarted( SpeedTestStats stats )
    {
        Logger.log( TAG, "[onTestStarted]" );
        status = status.next();
        if ( status == TestState.DL_PREPARING || status == TestState.UL_PREPARING )
        {
            status = status.next();
        }
        Logger.log( TAG, "  ==> status: ", status );
        notifyListener( stats );
        status = status.next();
        Logger.log( TAG, "  ==> status: ", status );
    }

    @Override
    public void onUpdated( SpeedTestStats stats )
    {
        Logger.log( TAG, "[onTestProgress]" );
        // After cancel, the next progress update drops the queued tests, so none of them is
        // started later.
        if ( cancelled )
        {
            reset();
        }
        else if ( status != TestState.JUST_COMPLETED )
        {
            notifyListener( stats );
        }
    }

    /**
     * Moves one state per finished test and records the metrics for the phases that just ended.
     * Example: PING_RUNNING becomes DL_PREPARING and records LATENCY and DOWNLOAD; DL_RUNNING
     * becomes UL_PREPARING and records DOWNLOAD and UPLOAD; UL_RUNNING becomes JUST_COMPLETED. A
     * second call after JUST_COMPLETED reaches ALREADY_COMPLETED and returns without starting or
     * reporting anything.
     */
    @Override
    public synchronized void onCompleted( SpeedTestStats stats )
    {
        Logger.log( TAG, "[onTestComplete]" );
        if ( cancelled )
        {
            return;
        }
        status = status.next();
        // A download test that completes while the state is still DL_PREPARING or DL_STARTED
        // counts as fully done, so the state jumps straight to UL_PREPARING.
        if ( status == TestState.DL_STARTED || status == TestState.DL_RUNNING )
        {
            status = TestState.UL_PREPARING;
        }
        if ( status == TestState.ALREADY_COMPLETED )
        {
            Logger.log( TAG, "ALREADY_COMPLETED - will return" );
            return;
        }
        Logger.log( TAG, "Test complete new status ", status );

        if ( status == TestState.DL_PREPARING )
        {
            recordMetric( SpeedTestStats.MetricType.LATENCY );
            recordMetric( SpeedTestStats.MetricType.DOWNLOAD );
        }
        else if ( status == TestState.UL_PREPARING )
        {
            recordMetric( SpeedTestStats.MetricType.DOWNLOAD );
            recordMetric( SpeedTestStats.MetricType.UPLOAD );
        }

        if ( pendingTests.size() > 0 )
        {
            // The next test writes into the same stats object, and the callback is told of the new
            // phase.
            pendingTests.remove( 0 ).start( stats );
            notifyListener( stats );
        }
        else
        {
            if ( status != TestState.ALREADY_COMPLETED )
            {
                status = TestState.JUST_COMPLETED;
            }
            // The last upload metric is recorded before the completion result goes out.
            recordMetric( SpeedTestStats.MetricType.UPLOAD );
            notifyListener( stats );
            finishAllTests();
        }
    }

    /**
     * Error path. The done flag is set on the failing state's shared enum constant. A failure
     * during PING_RUNNING ends the whole run and drops the remaining tests; any other failure is
     * handled as if that test completed, so the queue moves on. The nested onCompleted call
     * re-enters this object's monitor, which Java allows.
     */
    @Override
    public synchronized void onEnded( SpeedTestStats stats )
    {
        Logger.log( TAG, "[onTestError] -> status: ", status );
        status.markDone();
        switch ( status )
        {
        case PING_RUNNING:
            notifyListener( stats );
            endTests();
            reset();
            break;
        default:
            notifyListener( stats );
            this.onCompleted( stats );
            break;
        }
    }

    /**
     * Sends the current status along with the stats, so each call must come after the status
     * change it reports.
     */
    private void notifyListener( SpeedTestStats stats )
    {
        if ( listener != null )
        {
            listener.onResult( stats, status );
        }
    }

    /**
     * Only sets the flag; onUpdated, onCompleted and finishAllTests check it on their next call.
     */
    public static void cancel()
    {
        cancelled = true;
    }

    /**
     * Drops the tests that have not started and returns to NOT_STARTED. Synchronized like
     * onCompleted, which takes the next test from the same list.
     */
    private synchronized void reset()
    {
        pendingTests.clear();
        status = TestState.NOT_STARTED;
    }

    private void finishAllTests()
    {
        Logger.log( TAG, "[onAllTestsCompleted]" );
        // A cancelled run skips finish() and the completion listeners.
        if ( cancelled )
        {
            return;
        }
        endTests();
    }

    /**
     * Reached at the normal end and when the latency phase fails; it runs finish() before telling
     * the completion listeners.
     */
    private void endTests()
    {
        Logger.log( TAG, "[onTestEnd]" );
        finish();
        notifyAllListeners();
    }

    @Override
    public MeasurementResult getRecord()
    {
        return result;
    }

    @Override
    public void attach( MeasurementContext context )
    {
        // Starts a run with the given context; the returned stats stay available through
        // getRecord.
        runTest( context );
    }

    @Override
    public int getUpdateInterval()
    {
        return 20000;
    }

    @Override
    public MeasurementType.Type getState()
    {
        return MeasurementType.Type.SPEED;
    }

    // Records a code describing how the network changed since the test started
    private void recordMetric( SpeedTestStats.MetricType metric )
    {
        // Reads the network now and compares it with the types saved in startFirstTest.
        int endConnectivity = NetworkHelper.getActiveNetworkType();
        int endNetwork = NetworkHelper.getNetworkType();
        // A different connectivity type, including no active network reported as -1 on one side,
        // records 9 whatever the radio generations.
        if ( result.getStartConnectivityType() != endConnectivity )
        {
            result.updateMax( 9, metric );
        }
        else if ( endConnectivity == ConnectivityManager.TYPE_MOBILE )
        {
            // THREE_G and THREE_POINT5_G are grouped together. The same generation gives 2, 3 or 4
            // for 2G, 3G or 4G; a 2G/3G change gives 5, 3G/4G gives 6, 2G/4G gives 7, and an end
            // generation outside these gives 8. Example: a start on 3G and an end on 4G records 6.
            // A start generation outside these records nothing.
            NetworkStatus initNet = NetworkTypeMapper.getNetworkStatus( result.getStartNetworkType() );
            NetworkStatus endNet = NetworkTypeMapper.getNetworkStatus( endNetwork );
            if ( initNet == NetworkStatus.TWO_G )
            {
                if ( endNet == NetworkStatus.TWO_G )
                {
                    result.updateMax( 2, metric );
                }
                else if ( endNet == NetworkStatus.THREE_G || endNet == NetworkStatus.THREE_POINT5_G )
                {
                    result.updateMax( 5, metric );
                }
                else if ( endNet == NetworkStatus.FOUR_G )
                {
                    result.updateMax( 7, metric );
                }
                else
                {
                    result.updateMax( 8, metric );
                }
            }
            else if ( initNet == NetworkStatus.THREE_G || initNet == NetworkStatus.THREE_POINT5_G )
            {
                if ( endNet == NetworkStatus.TWO_G )
                {
                    result.updateMax( 5, metric );
                }
                else if ( endNet == NetworkStatus.THREE_G || endNet == NetworkStatus.THREE_POINT5_G )
                {
                    result.updateMax( 3, metric );
                }
                else if ( endNet == NetworkStatus.FOUR_G )
                {
                    result.updateMax( 6, metric );
                }
                else
                {
                    result.updateMax( 8, metric );
                }
            }
            else if ( initNet == NetworkStatus.FOUR_G )
            {
                if ( endNet == NetworkStatus.TWO_G )
                {
                    result.updateMax( 7, metric );
                }
                else if ( endNet == NetworkStatus.THREE_G || endNet == NetworkStatus.THREE_POINT5_G )
                {
                    result.updateMax( 6, metric );
                }
                else if ( endNet == NetworkStatus.FOUR_G )
                {
                    result.updateMax( 4, metric );
                }
                else
                {
                    result.updateMax( 8, metric );
                }
            }
        }
    }

    /**
     * Static helpers that create the system managers on first use and cache them in static fields
     * for every later call.
     */
    static class NetworkHelper
    {
        private static TelephonyManager telephonyManager;
        private static ConnectivityManager connectivityManager;

        private static void initManagers()
        {
            // getTelephonyManager returns the cached manager once one exists.
            telephonyManager = getTelephonyManager();
            if ( connectivityManager == null )
            {
                connectivityManager = (ConnectivityManager) AppContext.context
                        .getSystemService( Context.CONNECTIVITY_SERVICE );
            }
        }

        static int getNetworkType()
        {
            initManagers();
            return telephonyManager.getNetworkType();
        }

        /**
         * Returns a ConnectivityManager type constant, or -1 when there is no active network.
         */
        static int getActiveNetworkType()
        {
            initManagers();
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if ( activeNetworkInfo != null )
            {
                return activeNetworkInfo.getType();
            }
            return -1;
        }

        private static TelephonyManager getTelephonyManager()
        {
            if ( telephonyManager != null )
            {
                return telephonyManager;
            }
            // From API 24 on, the manager is bound to the default data subscription, so the radio
            // type comes from that subscription.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
            {
                telephonyManager = createSubscriptionTelephonyManager();
            }
            else
            {
                telephonyManager = (TelephonyManager) AppContext.context.getSystemService( Context.TELEPHONY_SERVICE );
            }
            return telephonyManager;
        }

        @TargetApi( Build.VERSION_CODES.N )
        private static TelephonyManager createSubscriptionTelephonyManager()
        {
            return ( (TelephonyManager) AppContext.context.getSystemService( Context.TELEPHONY_SERVICE ) )
                    .createForSubscriptionId( SubscriptionManager.getDefaultDataSubscriptionId() );
        }
    }

    public void addListener( MeasurementCompletionListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Called once per run from endTests.
     */
    private void notifyAllListeners()
    {
        for( MeasurementCompletionListener listener : listeners )
        {
            listener.onMeasurementComplete();
        }
    }

    public static enum TestState
    {
        NOT_STARTED,
        PRE_TEST_RUNNING,
        PING_RUNNING,
        DL_PREPARING,
        DL_STARTED,
        DL_RUNNING,
        UL_PREPARING,
        UL_STARTED,
        UL_RUNNING,
        JUST_COMPLETED, // state to change to after the first COMPLETED
        // callback is received
        ALREADY_COMPLETED; // means that the second COMPLETED callback has been
        // received

        private static TestState[] allValues = values();

        /**
         * Returns the next constant in declaration order, clamped so ALREADY_COMPLETED maps to
         * itself. Example: UL_RUNNING gives JUST_COMPLETED, and JUST_COMPLETED gives
         * ALREADY_COMPLETED.
         */
        TestState next()
        {
            return allValues[Math.min( this.ordinal() + 1, allValues.length - 1 )];
        }

        /**
         * Kept on the enum constant, so it is shared by every runner and every run until resetAll
         * clears it.
         */
        boolean done = false;

        public void markDone()
        {
            done = true;
        }

        public static void resetAll()
        {
            for( TestState state : allValues )
            {
                state.done = false;
            }
        }

        public boolean isDone()
        {
            return done;
        }
    }
}
