/*
 * Runs one speed test per attach and handles its end. attach builds a results.SpeedTestRunner,
 * registers this object as that runner's completion listener, notes whether the run is in the
 * foreground and wraps the runner's result in a SpeedTestRecord. When the runner calls back,
 * onMeasurementComplete stores the record for background runs only, ends the measurement, tells
 * every added listener, and starts a stored video test when the configuration says one is due.
 * getRecord returns that same record at any time, so before the first attach it is null.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.measurements.results.MeasurementCompletionListener;
import com.raltatia.datacollection.measurements.video.StoredVideoTest;
import com.raltatia.datacollection.measurements.video.VideoMeasurement;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The speed test as the app and the background routines run it. Each attach runs a
 * results.SpeedTestRunner (latency, download, upload) that reports progress to the context's
 * result callback. A routine's run is kept in the SDK's store when it ends; the app stores the runs
 * started from its screens through getRecord.
 */
public class SpeedTestRunner extends StoredMeasurement implements ProgressMeasurement, MeasurementCompletionListener {

    /**
     * A copy-on-write list, so a listener may be added while onMeasurementComplete is iterating
     * without a ConcurrentModificationException; a listener added that way is not told of the
     * current run.
     */
    private final List<MeasurementCompletionListener> listeners = new CopyOnWriteArrayList<MeasurementCompletionListener>();
    private SpeedTestRecord record;
    private boolean foreground;

    /**
     * Told when a run has ended and its record is complete.
     */
    public void addListener(MeasurementCompletionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void attach(MeasurementContext context) {
        com.raltatia.datacollection.measurements.results.SpeedTestRunner runner =
                new com.raltatia.datacollection.measurements.results.SpeedTestRunner(ConfigurationManager.getInstance(), context.getResultCallback());
        runner.addListener(this);
        // Read at attach time; onMeasurementComplete uses it to decide whether this class writes
        // the row itself.
        foreground = context.isForeground();
        record = new SpeedTestRecord(runner.runTest(context));
    }

    @Override
    public void onMeasurementComplete() {
        if (!foreground) {
            store(record);
        }
        // finish runs before the listeners are told, so they are notified of a measurement that
        // has already ended.
        finish();
        for (MeasurementCompletionListener listener : listeners) {
            listener.onMeasurementComplete();
        }
        // The config decides how often a video test follows a speed test.
        ConfigurationManager config = ConfigurationManager.getInstance();
        if (config.isVideoTestDue()) {
            VideoMeasurement.startTest(config.getVideoTest(), new StoredVideoTest());
        }
    }

    @Override
    public SpeedTestRecord getRecord() {
        return record;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.SPEED;
    }

    /**
     * The same interval as results.SpeedTestRunner's.
     */
    @Override
    public int getUpdateInterval() {
        return 20000;
    }
}
