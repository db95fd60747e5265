/*
 * Keeps a thread-safe list of listeners and tells each one, in the order they were added, when
 * finish runs. Subclasses put their own end-of-measurement work in an override of
 * onMeasurementFinished.
 */
package com.raltatia.datacollection.measurements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the measurements that tell their listeners when they end. A listener may remove itself
 * while it is being told.
 */
public class BaseMeasurement implements ListenableMeasurement {

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so adding or removing during notification
     * neither throws nor changes the current round. A listener added twice is kept twice and told
     * twice.
     */
    private final List<MeasurementListener> listeners = new CopyOnWriteArrayList<MeasurementListener>();

    @Override
    public void addListener(MeasurementListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(MeasurementListener listener) {
        listeners.remove(listener);
    }

    /**
     * Ends the measurement.
     */
    public void finish() {
        onMeasurementFinished();
    }

    /**
     * Tells every listener that the measurement has finished. Subclasses that override it call
     * super.
     */
    public void onMeasurementFinished() {
        for (MeasurementListener listener : listeners) {
            listener.onFinish();
        }
    }
}
