/*
 * A producer may deliver single records or a list gathered together, so a listener must handle
 * both calls.
 */
package com.raltatia.datacollection.measurements.contracts;

import java.util.List;

/**
 * Receives the records that measurements hand to the UI, one at a time or as a batch.
 */
public interface MeasurementListener {
    void onUiMeasurementComplete(MeasurementResult measurement);

    void onBatchUiMeasurementComplete(List<MeasurementResult> batch);
}
