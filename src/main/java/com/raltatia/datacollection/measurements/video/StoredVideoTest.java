/*
 * Ties a video test to the SDK's measurement store. The test reports through
 * VideoMeasurementReporter, and only a FINISHED status stores its record; progress events and
 * every other status are dropped. It reports the VIDEO type and an update interval of 0.
 */
package com.raltatia.datacollection.measurements.video;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.StoredMeasurement;

/**
 * The video tests that follow a speed test, kept in the SDK's store: as the reporter of a test, it
 * stores the test's record once the test has finished.
 */
public class StoredVideoTest extends StoredMeasurement implements VideoMeasurementReporter
{
    @Override
    public void onStatus(MeasurementRecord result, VideoMeasurement.MeasurementStatus status)
    {
        if (status == VideoMeasurement.MeasurementStatus.FINISHED)
        {
            // This runs on every FINISHED status, so a test that reports FINISHED twice has its
            // record stored twice.
            store(result);
        }
    }

    @Override
    public void onProgress(MeasurementRecord result, VideoMeasurement.ProgressEvent progress)
    {
    }

    /**
     * The test itself is started by VideoMeasurement.startTest, with this as its reporter.
     */
    @Override
    public void attach(MeasurementContext context)
    {
    }

    @Override
    public MeasurementType.Type getState()
    {
        return MeasurementType.Type.VIDEO;
    }

    @Override
    public int getUpdateInterval()
    {
        return 0;
    }
}
