/*
 * Pairs a value with the uptime elapsed since a given start, e.g. start 5000 read at uptime 8000
 * gives [value, 3000] in JSON.
 */
package com.raltatia.datacollection.measurements.video;

import android.os.SystemClock;

import org.json.JSONArray;

public class ElapsedTimeEntry
{
    long value;
    long elapsedMs;

    ElapsedTimeEntry(long value, long elapsedSections)
    {
        this.value = value;
        this.elapsedMs = SystemClock.uptimeMillis() - elapsedSections;
    }

    JSONArray toJsonArray()
    {
        return new JSONArray().put(value).put(elapsedMs);
    }
}
