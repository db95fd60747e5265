/*
 * Measures data usage over a window. attach starts a fresh DataUsageProvider and a Timer stops it
 * delayMs later, and getRecord stores that provider, finishes the measurement and returns it.
 */
package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.measurements.StoredMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;

import java.util.Timer;
import java.util.TimerTask;

public class DataUsageMeasurement extends StoredMeasurement implements ProgressMeasurement {

    private static final String TAG = DataUsageMeasurement.class.getSimpleName();

    private int delayMs;

    /**
     * Replaced by each attach call, so getRecord returns the provider from the latest attach.
     */
    private DataUsageProvider result;

    public DataUsageMeasurement() {
    }

    public DataUsageMeasurement(int delayMs) {
        this.delayMs = delayMs;
    }

    /**
     * Starts a fresh collector and stops it delayMs later on a Timer thread, which then ends. With
     * the no-argument constructor delayMs is 0, so collection stops almost at once.
     */
    @Override
    public void attach(MeasurementContext context) {
        result = new DataUsageProvider();
        result.startCollecting();

        final Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        result.stopCollecting();
                        timer.cancel();
                    }
                },
                delayMs
        );
    }

    @Override
    public MeasurementResult getRecord() {
        // Stores and returns whatever the provider holds at call time. Nothing here waits for the
        // timer to stop collection first.
        store(result);
        finish();
        return result;
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.DATA_USAGE;
    }

    @Override
    public int getUpdateInterval() {
        // The progress interval is 100 ms longer than the collection window. With delayMs 2000 it
        // is 2100, and with the no-argument constructor it is 100.
        return delayMs + 100;
    }
}
