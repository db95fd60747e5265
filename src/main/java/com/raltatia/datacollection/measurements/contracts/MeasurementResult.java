/*
 * getEvent ties a stored record to the scheduler; a record with nothing to signal returns EMPTY,
 * as MeasurementRecord does.
 */
package com.raltatia.datacollection.measurements.contracts;

import android.content.ContentValues;

import com.raltatia.datacollection.schedules.EventScheduler;

/**
 * The record a measurement produces: it writes its columns into a ContentValues and tells which
 * scheduler event its state stands for.
 */
public interface MeasurementResult {
    ContentValues toContentValues(ContentValues values);

    EventScheduler.Event getEvent();
}
