package com.raltatia.datacollection.measurements.video;

/**
 * Receives a measurement record with either a failure status or a progress event.
 */
public interface VideoMeasurementReporter {

    void getResourceWithError(final MeasurementRecord result, final VideoMeasurement.MeasurementStatus status);

    void getResource(final MeasurementRecord result, final VideoMeasurement.ProgressEvent progress);
}
