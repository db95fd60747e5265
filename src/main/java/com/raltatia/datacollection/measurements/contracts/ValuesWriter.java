/*
 * Fills the given ContentValues for a MeasurementType.KeySuffix and returns a ContentValues
 * result.
 */
package com.raltatia.datacollection.measurements.contracts;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;

public interface ValuesWriter
{
    ContentValues writeValues(ContentValues values, MeasurementType.KeySuffix keySuffix);
}
