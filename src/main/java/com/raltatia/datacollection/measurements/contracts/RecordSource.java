/*
 * Named record source giving its DatabaseProvider, a Cursor from query, and progress as total and
 * current counts.
 */
package com.raltatia.datacollection.measurements.contracts;

import android.database.Cursor;

import com.raltatia.datacollection.helpers.DatabaseProvider;

public interface RecordSource
{
    String getName();
    DatabaseProvider getDatabaseProvider();
    Cursor query();
    void setProgress(int totalCount, int currentCount);
}
