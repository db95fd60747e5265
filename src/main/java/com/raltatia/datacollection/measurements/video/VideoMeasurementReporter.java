/*
 * A pair of callbacks through which a video measurement hands its current record to whoever tracks
 * it, such as StoredVideoTest.
 */
package com.raltatia.datacollection.measurements.video;

/**
 * Receives a measurement record with either a status or a progress event.
 */
public interface VideoMeasurementReporter {

    void onStatus(final MeasurementRecord result, final VideoMeasurement.MeasurementStatus status);

    void onProgress(final MeasurementRecord result, final VideoMeasurement.ProgressEvent progress);
}
