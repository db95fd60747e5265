/*
 * A run's context. Everything is fixed at construction except instructionTime and resultCallback.
 * The time defaults to the moment of construction. getInstance lazily creates one shared context
 * with trigger "check", type EMPTY, no measurement and foreground false.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.contracts.Measurement;
import com.raltatia.datacollection.measurements.results.ResultCallback;

/**
 * The parameters of one run of a measurement: what triggered it ("manual" for a test the user
 * started), its type, the measurement to run, when it was ordered and where progress goes.
 */
public class MeasurementContext {

    /**
     * Created by the first getInstance call and never replaced.
     */
    private static MeasurementContext instance;

    private final String trigger;
    /**
     * No getter exposes it; toString is the only place it is read.
     */
    private final MeasurementType.Type type;
    /**
     * May be null, as it is in the shared check context.
     */
    private final Measurement measurement;
    /**
     * True when the run was started from the app's own screens.
     */
    private final boolean foreground;
    /**
     * Milliseconds since the epoch from System.currentTimeMillis. setInstructionTime may overwrite
     * it later.
     */
    private long instructionTime;
    /**
     * Null until setResultCallback is called. The field is not volatile, so set it before the
     * thread that reads it is started.
     */
    private ResultCallback resultCallback;

    public MeasurementContext(String trigger, MeasurementType.Type type, Measurement measurement, boolean foreground) {
        this.trigger = trigger;
        this.type = type;
        this.measurement = measurement;
        this.foreground = foreground;
        this.instructionTime = System.currentTimeMillis();
    }

    /**
     * The shared context that condition checks run with.
     */
    public static synchronized MeasurementContext getInstance() {
        // The method lock means concurrent first calls still create only one shared context.
        if (instance == null) {
            instance = new MeasurementContext("check", MeasurementType.Type.EMPTY, null, false);
        }
        return instance;
    }

    public String getTrigger() {
        return trigger;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public boolean isForeground() {
        return foreground;
    }

    public long getInstructionTime() {
        return instructionTime;
    }

    public void setInstructionTime(long instructionTime) {
        this.instructionTime = instructionTime;
    }

    /**
     * Where a speed test reports its progress; null when nobody listens.
     */
    public ResultCallback getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public String toString() {
        // The measurement and resultCallback are left out of the text.
        return "MeasurementContext{trigger=" + trigger + ", type=" + type + ", foreground=" + foreground
                + ", instructionTime=" + instructionTime + "}";
    }
}
