/*
 * Subclasses supply readEvent. attach calls it once with the application context and ignores the
 * instruction it is given, and getEvent returns that result. getRecord ends the measurement and
 * hands back the check itself, whose toContentValues adds no columns, and the update interval is
 * always 0.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;
import android.content.Context;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ProgressMeasurement;
import com.raltatia.datacollection.schedules.EventScheduler;

/**
 * Base of the one-shot checks that tell which of two complementary scheduler events (screen on or
 * off, ...) the device's state stands for when attached. The check is its own record and stores
 * nothing.
 */
public abstract class StateCheck extends BaseMeasurement implements ProgressMeasurement, MeasurementResult {

    /**
     * Null until attach has run.
     */
    private EventScheduler.Event event;

    abstract EventScheduler.Event readEvent(Context context);

    @Override
    public void attach(MeasurementContext instruction) {
        event = readEvent(AppContext.context);
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    @Override
    public MeasurementResult getRecord() {
        // finish comes before the return, so the measurement is already over by the time the
        // caller holds the record.
        finish();
        return this;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return event;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        return values;
    }
}
