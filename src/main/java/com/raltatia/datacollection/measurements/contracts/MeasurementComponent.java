/*
 * The values object is passed in and returned, so a composite can pass one ContentValues through
 * all its parts in turn.
 */
package com.raltatia.datacollection.measurements.contracts;

import android.content.ContentValues;

/**
 * One part (provider) of a composite record such as CellInfo; the composite writes the columns of
 * each of its parts.
 */
public interface MeasurementComponent {
    ContentValues toContentValues(ContentValues values);
}
